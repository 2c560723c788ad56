package com.talsafen

import java.time.Duration
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Plan de adaptación al cambio horario. Sólo información de viaje, no es un
 * tratamiento médico.
 */
object JetLag {

    enum class Direccion { ESTE, OESTE, SIN_CAMBIO }

    data class Ventana(val desde: LocalTime, val hasta: LocalTime)

    data class DiaPlan(
        val numero: Int,
        val buscarLuz: Ventana,
        val evitarLuz: Ventana,
        val acostarse: LocalTime,
        val levantarse: LocalTime,
    )

    data class Plan(
        val husos: Int,
        val direccion: Direccion,
        val diasAdaptacion: Int,
        val dormirEnVuelo: Ventana?,
        val horasDeSuenoPosibles: Double,
        val antesDelVuelo: List<String>,
        val durante: List<String>,
        val dias: List<DiaPlan>,
        val limites: List<String>,
    )

    private val NOCHE_DESDE = LocalTime.of(22, 0)
    private val NOCHE_HASTA = LocalTime.of(6, 0)

    // Husos que se recuperan por día: hacia el este el ajuste es más lento.
    private const val ADAPTACION_ESTE_POR_DIA = 1.0 // una hora por día
    private const val ADAPTACION_OESTE_POR_DIA = 1.5 // una hora y media por día

    // El mínimo de la temperatura corporal (CBTmin) se ubica esta cantidad de
    // horas antes del despertar habitual.
    private const val HORAS_CBTMIN_ANTES_DE_DESPERTAR = 2.5

    fun calcular(
        salida: ZonedDateTime,
        llegada: ZonedDateTime,
        despertarHabitual: LocalTime,
    ): Plan {
        // Whole-hour shift between the offsets at departure and at arrival. Half-hour offsets are
        // rounded half up, so +5.5 becomes 6 but −5.5 becomes −5. Example: leaving at UTC−3 and
        // landing at UTC+1 gives 4, which is ESTE. The body clock takes the shorter way round, so
        // more than 12 hours is counted the other way: UTC−8 to UTC+9 is 7 west, not 17 east.
        val husos = (llegada.offset.totalSeconds / 3600.0 - salida.offset.totalSeconds / 3600.0)
            .roundToInt().let { if (it > 12) it - 24 else if (it < -12) it + 24 else it }
        val direccion = when {
            husos > 0 -> Direccion.ESTE
            husos < 0 -> Direccion.OESTE
            else -> Direccion.SIN_CAMBIO
        }

        val tasa = if (direccion == Direccion.ESTE) ADAPTACION_ESTE_POR_DIA
        else ADAPTACION_OESTE_POR_DIA
        // Rounded up, so every shifted hour is covered. Seven zones east take 7 days; seven zones
        // west take ceil(7 / 1.5) = 5.
        val dias = if (husos == 0) 0 else ceil(abs(husos) / tasa).toInt()

        // La hora del CBTmin del primer día de destino, en hora local del destino.
        val cbtmin = despertarHabitual.minusMinutes((HORAS_CBTMIN_ANTES_DE_DESPERTAR * 60).roundToInt().toLong())
            .plusHours(husos.toLong())

        val dormirEnVuelo = ventanaDeSuenoEnVuelo(salida, llegada)
        // With no window of at least three hours, the possible sleep is 0.0.
        val horas = dormirEnVuelo?.let { horasEntre(it.desde, it.hasta) } ?: 0.0

        return Plan(
            husos = husos,
            direccion = direccion,
            diasAdaptacion = dias,
            dormirEnVuelo = dormirEnVuelo,
            horasDeSuenoPosibles = horas,
            antesDelVuelo = antes(direccion, abs(husos)),
            durante = durante(dormirEnVuelo, llegada),
            dias = planDeDias(direccion, abs(husos), cbtmin, despertarHabitual),
            limites = LIMITES,
        )
    }

    /**
     * La mejor ventana de sueño posible durante el vuelo, en hora de destino:
     * la intersección más larga entre el vuelo y una noche destino entre las
     * 22:00 y las 06:00.
     */
    private fun ventanaDeSuenoEnVuelo(
        salida: ZonedDateTime,
        llegada: ZonedDateTime,
    ): Ventana? {
        // Both ends are converted to the destination zone, so the window is given in destination
        // local time.
        val zona = llegada.zone
        val salidaLocal = salida.withZoneSameInstant(zona)
        val llegadaLocal = llegada.withZoneSameInstant(zona)

        var mejorDesde: ZonedDateTime? = null
        var mejorHasta: ZonedDateTime? = null
        var mejorHoras = 0.0

        // Only the destination nights starting the day before, the day of, and the day after
        // departure are tried. Later nights of a longer trip are never considered.
        for (offset in -1L until 2L) {
            val fecha = salidaLocal.toLocalDate().plusDays(offset)
            val dormirDesde = fecha.atTime(NOCHE_DESDE).atZone(zona)
            val dormirHasta = dormirDesde.toLocalDate().plusDays(1).atTime(NOCHE_HASTA).atZone(zona)

            // Clips the night to the flight. If they don't overlap, the result is zero or negative
            // and never beats the current best.
            val desde = if (dormirDesde.isAfter(salidaLocal)) dormirDesde else salidaLocal
            val hasta = if (dormirHasta.isBefore(llegadaLocal)) dormirHasta else llegadaLocal
            val horas = Duration.between(desde, hasta).toMinutes() / 60.0

            if (horas > mejorHoras) {
                mejorHoras = horas
                mejorDesde = desde
                mejorHasta = hasta
            }
        }

        // Menos de tres horas no cuenta como ventana de sueño.
        if (mejorHoras < 3.0 || mejorDesde == null || mejorHasta == null) return null
        // The date is dropped here, so a window crossing midnight has desde later than hasta, as
        // in 23:00–05:00.
        return Ventana(mejorDesde.toLocalTime(), mejorHasta.toLocalTime())
    }

    private fun antes(direccion: Direccion, husos: Int): List<String> {
        if (husos == 0) {
            return listOf("No cruzás husos horarios: no hay jet lag que preparar.")
        }
        // Pre-flight shifting is at most three days, one hour per day, however many zones are
        // crossed.
        val nDias = min(husos, 3)
        return when (direccion) {
            Direccion.ESTE -> listOf(
                "Los $nDias días previos, acostate y levantate una hora más temprano cada día.",
                "Buscá luz fuerte apenas te levantás, en esos días previos.",
                "Bajá las luces y las pantallas en las últimas dos horas antes de acostarte.",
                "Llegar con sueño atrasado empeora todo. Priorizá dormir bien la noche anterior.",
            )
            Direccion.OESTE -> listOf(
                "Los $nDias días previos, acostate y levantate una hora más tarde cada día.",
                "Buscá luz al final de la tarde, que es la que atrasa el reloj.",
                "Evitá la luz fuerte muy temprano a la mañana en esos días.",
            )
            Direccion.SIN_CAMBIO -> emptyList()
        }
    }

    private fun durante(
        dormirEnVuelo: Ventana?,
        llegada: ZonedDateTime,
    ): List<String> {
        val lista = mutableListOf(
            "Al subir, poné el teléfono en la hora del destino. A partir de ahí, vivís en esa hora.",
            "Nada de alcohol: empeora la calidad del sueño y no ayuda a dormir de verdad.",
        )
        if (dormirEnVuelo != null) {
            lista += "Dormí entre las ${hhmm(dormirEnVuelo.desde)} y las ${hhmm(dormirEnVuelo.hasta)}, " +
                "hora del destino. Antifaz y tapones: la cabina no se apaga cuando vos querés."
            lista += "Cortá la cafeína al menos seis horas antes de esa ventana."
        } else {
            lista += "Este vuelo no pisa la noche del destino: no duermas de corrido. " +
                "Si te ganan los párpados, una siesta corta y nada más."
        }
        lista += "Tomá agua para estar cómodo. No corrige el jet lag, pero la cabina reseca."
        lista += "Levantate a caminar cada dos o tres horas. Es por la circulación, no por el reloj."
        return lista
    }

    private fun planDeDias(
        direccion: Direccion,
        husos: Int,
        cbtminDia1: LocalTime,
        despertarHabitual: LocalTime,
    ): List<DiaPlan> {
        if (husos == 0) return emptyList()
        // The daily plan is capped at five days, so it can be shorter than diasAdaptacion. Seven
        // zones east report 7 adaptation days but list only 5.
        val dias = min(
            if (direccion == Direccion.ESTE) husos else ceil(husos / ADAPTACION_OESTE_POR_DIA).toInt(),
            5,
        )
        return (1..dias).map { dia ->
            val corrimiento = (dia - 1).toLong()
            val cbtmin = if (direccion == Direccion.ESTE) {
                // LocalTime arithmetic wraps at midnight, so these times are always valid clock
                // times, even when several hours are shifted.
                cbtminDia1.minusHours(corrimiento)
            } else {
                cbtminDia1.plusHours(corrimiento)
            }

            // Al este: buscar luz después del CBTmin y evitarla antes.
            // Al oeste: buscar luz antes del CBTmin y evitarla alrededor y después.
            val buscarLuz = if (direccion == Direccion.ESTE) {
                // The windows are relative to the shifted CBTmin and may also cross midnight. With
                // a CBTmin of 04:00 east, light is sought from 04:30 to 09:00 and avoided from
                // 23:00 to 04:30.
                Ventana(cbtmin.plusMinutes(30), cbtmin.plusHours(5))
            } else {
                Ventana(cbtmin.minusHours(6), cbtmin.minusHours(1))
            }
            val evitarLuz = if (direccion == Direccion.ESTE) {
                Ventana(cbtmin.minusHours(5), cbtmin.plusMinutes(30))
            } else {
                Ventana(cbtmin.minusMinutes(30), cbtmin.plusHours(4))
            }

            val despertarMeta = if (direccion == Direccion.ESTE) {
                // Day 1 wakes at the home wake-up time expressed in destination time. Each later
                // day moves it one hour back toward the habitual time, for both directions.
                despertarHabitual.plusHours(husos.toLong()).minusHours(corrimiento)
            } else {
                despertarHabitual.minusHours(husos.toLong()).plusHours(corrimiento)
            }
            // The bedtime target is always eight hours before the wake-up target.
            val acostarseMeta = despertarMeta.minusHours(8)

            DiaPlan(dia, buscarLuz, evitarLuz, acostarseMeta, despertarMeta)
        }
    }

    private val LIMITES = listOf(
        "Esto es información de viaje, no es tratamiento médico.",
        "Si tomás medicación, tenés un trastorno del sueño, epilepsia, estás embarazada " +
            "o trabajás en turnos rotativos, consultá con tu médico antes de forzar horarios.",
        "Sobre melatonina: hay evidencia a favor para viajes al este, pero la dosis y el " +
            "horario los define un médico. Esta app no los recomienda.",
        "Tomar agua mejora el confort del vuelo. No corrige el reloj biológico.",
        "Nadie llega sin jet lag. Esto lo acorta, no lo elimina.",
    )

    private fun horasEntre(a: LocalTime, b: LocalTime): Double {
        val minutos = Duration.between(a, b).toMinutes()
        // Wraps a negative span across midnight. 23:00 to 05:00 gives −18 h, plus 24 h, which is 6
        // h.
        return (if (minutos < 0) minutos + 24 * 60 else minutos) / 60.0
    }

    private fun hhmm(t: LocalTime): String = "%02d:%02d".format(t.hour, t.minute)
}
