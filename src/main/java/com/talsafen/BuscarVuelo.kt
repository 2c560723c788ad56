package com.talsafen

import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Busca la RUTA de un vuelo por el número que tecleó la persona y la pasa a las horas locales de
 * cada estación, con el tiempo de vuelo de cada etapa y el tiempo en tierra entre etapas.
 */
object BuscarVuelo {

    private val BASE get() = Servidores.base("https://vuelos-servicio.example/clima/vuelo")
    private const val ESPERA_MS = 20_000

    /** Una etapa de la ruta. */
    data class Tramo(
        val desde: Aeropuerto,
        val hasta: Aeropuerto,
        /** Hora oficial de salida y llegada (UTC); nulas si el registro no las trae. */
        val saleUtc: LocalTime?,
        val llegaUtc: LocalTime?,
        /** La hora local de salida tal como venía en el registro, si la traía. */
        val saleLocal: String?,
        /** En cuántas ocasiones se vio esta etapa en el registro. */
        val veces: Int,
    )

    /**
     * El tramo ya en las horas DE CADA ESTACIÓN.
     *  · [sale] / [llega]: hora del lugar de salida / del lugar de llegada (con su día).
     *  · [vuela]: cuánto tiempo se está en el aire.
     *  · [enTierra]: el tiempo hasta la etapa SIGUIENTE (null en la última etapa).
     */
    data class TramoEnHora(
        val tramo: Tramo,
        val sale: ZonedDateTime,
        val llega: ZonedDateTime,
        val vuela: Duration,
        val enTierra: Duration?,
    )

    /** Lo que dijo el registro: la ruta ENTERA (directa o con escala) y su respaldo. */
    data class Hallazgo(
        /** El número de vuelo según el registro. */
        val numero: String,
        /** Sello del registro usado. */
        val fuente: String,
        val tramos: List<Tramo>,
        /** Cuántos registros sostienen la ruta. */
        val registros: Int,
    ) {
        /** Aeropuertos solo de paso, en orden. */
        val escalas: List<Aeropuerto> get() = tramos.dropLast(1).map { it.hasta }
        /**
         * first() and last() throw if tramos is empty.
         */
        val origen: Aeropuerto get() = tramos.first().desde
        val destinoFinal: Aeropuerto get() = tramos.last().hasta

        /** Cada etapa trae SUS horas oficiales de salida y de llegada. */
        val hayHorasUtc: Boolean get() = tramos.all { it.saleUtc != null && it.llegaUtc != null }
    }

    /**
     * Las etapas de la ruta en la hora local de cada estación, con sus tiempos de vuelo y de tierra.
     *
     * Se ancla la salida de la primera etapa en [fechaSalida] (UTC) y todo lo demás se sigue de ahí:
     * cada salida y cada llegada es la primera vez, desde el momento anterior, que el reloj UTC marca
     * esa hora. Las duraciones se miden entre instantes, no como resta de horas de reloj.
     *
     * Vacía si alguna etapa no trae sus horas oficiales.
     */
    fun enHora(h: Hallazgo, fechaSalida: LocalDate): List<TramoEnHora> {
        // This check is what keeps the !! calls below from throwing.
        if (!h.hayHorasUtc) return emptyList()
        // 1) Todas las salidas y llegadas, ancladas en el día de fechaSalida y empujadas a los días
        //    que toquen.
        val salidas = ArrayList<ZonedDateTime>(h.tramos.size)
        val llegadas = ArrayList<ZonedDateTime>(h.tramos.size)
        // Only the first departure sits exactly on fechaSalida; every other time is derived from
        // it and never looks back at the date.
        var anterior = ZonedDateTime.of(fechaSalida, h.tramos.first().saleUtc!!, ZoneOffset.UTC)
        h.tramos.forEachIndexed { i, t ->
            val salida = if (i == 0) anterior else siguiente(anterior, t.saleUtc!!)
            val llegada = siguiente(salida, t.llegaUtc!!)
            salidas.add(salida)
            llegadas.add(llegada)
            anterior = llegada
        }
        // 2) Cada etapa, a la hora local de cada estación + sus duraciones.
        return h.tramos.mapIndexed { i, t ->
            val sale = salidas[i].withZoneSameInstant(zona(t.desde))
            val llega = llegadas[i].withZoneSameInstant(zona(t.hasta))
            TramoEnHora(
                tramo = t,
                sale = sale,
                llega = llega,
                vuela = Duration.between(salidas[i], llegadas[i]),
                // Tierra solo hasta la etapa siguiente (null en la última).
                enTierra = if (i + 1 < salidas.size) Duration.between(llegadas[i], salidas[i + 1]) else null,
            )
        }
    }

    /**
     * De [desde] al próximo momento (igual o posterior) en que el reloj UTC marca [hora].
     * Toda la aritmética es en UTC.
     */
    private fun siguiente(desde: ZonedDateTime, hora: LocalTime): ZonedDateTime {
        val enUtc = desde.withZoneSameInstant(ZoneOffset.UTC)
        // Seconds in the official time are dropped, so "08:20:30" is treated as 08:20.
        var cand = enUtc.withHour(hora.hour).withMinute(hora.minute).withSecond(0).withNano(0)
        // Si esa hora de ese día ya pasó, la siguiente es mañana.
        if (cand.isBefore(desde)) cand = cand.plusDays(1)
        return cand
    }

    /** La zona IANA de una estación; UTC si no se puede interpretar. */
    private fun zona(a: Aeropuerto): ZoneId =
        runCatching { ZoneId.of(a.huso) }.getOrDefault(ZoneOffset.UTC)

    /**
     * [numero]: lo que teclearon, tal cual; se limpia a mayúsculas, letras y dígitos.
     * Nulo si el registro no tiene ese vuelo, si falló la consulta, o si la respuesta no traía una
     * ruta entera.
     */
    suspend fun de(numero: String): Hallazgo? = withContext(Dispatchers.IO) {
        // Example: " ib-3456" becomes "IB3456".
        val limpio = numero.trim().uppercase().filter { it.isLetterOrDigit() }
        // Shorter inputs return null without any network call.
        if (limpio.length < 3) return@withContext null
        try {
            val conexion = (URL("$BASE?n=$limpio").openConnection() as HttpURLConnection).apply {
                connectTimeout = ESPERA_MS
                readTimeout = ESPERA_MS
                setRequestProperty("User-Agent", "TalsaFen")
            }
            val texto = try {
                // A status other than 200 throws, is caught below and logged as a failure, and
                // disconnect still runs.
                check(conexion.responseCode == 200) { "HTTP ${conexion.responseCode}" }
                conexion.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conexion.disconnect()
            }
            val j = JSONObject(texto)
            // A reply without "encontrado" counts as not found.
            if (!j.optBoolean("encontrado", false)) {
                Registro.anotar("buscar-vuelo", "$limpio no está en ningún registro oficial")
                return@withContext null
            }
            val t = j.optJSONArray("tramos") ?: return@withContext null
            // Las entradas que no son objetos se saltan; un aeropuerto desconocido anula la ruta.
            val tramos = (0 until t.length()).mapNotNull { i ->
                val o = t.optJSONObject(i) ?: return@mapNotNull null
                Tramo(
                    desde = Aeropuertos.porCodigo(o.optString("desde")) ?: return@withContext null,
                    hasta = Aeropuertos.porCodigo(o.optString("hasta")) ?: return@withContext null,
                    saleUtc = hora(o.optString("sale_utc")),
                    llegaUtc = hora(o.optString("llega_utc")),
                    saleLocal = o.optString("sale_local").takeIf { it.isNotBlank() },
                    veces = o.optInt("veces", 0),
                )
            }
            // Returning null here means a Hallazgo built by this function always has at least one
            // leg.
            if (tramos.isEmpty()) return@withContext null
            Registro.anotar(
                "buscar-vuelo",
                "$limpio → ${tramos.joinToString(" → ") { it.desde.iata }} → " +
                    "${tramos.last().hasta.iata} · ${j.optString("fuente")}",
            )
            Hallazgo(
                numero = j.optString("vuelo", limpio),
                fuente = j.optString("fuente", ""),
                tramos = tramos,
                registros = j.optInt("registros", 0),
            )
        } catch (e: Exception) {
            // Only the exception's class name is logged, never its message.
            Registro.anotar("buscar-vuelo", "falló: ${e.javaClass.simpleName}")
            null
        }
    }

    /** La hora oficial del registro ("07:55", "08:20:00") o nula si no trae o no se puede leer. */
    private fun hora(s: String?): LocalTime? =
        if (s.isNullOrBlank()) null else runCatching { LocalTime.parse(s) }.getOrNull()
}
