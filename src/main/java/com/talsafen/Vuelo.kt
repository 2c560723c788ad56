package com.talsafen

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Un vuelo concreto: qué avión coge y a qué hora.
 *
 * La fecha de LLEGADA puede ser la misma o una de las dos siguientes
 * (vuelos nocturnos).
 *
 * Se construye a través de [desde], que rechaza horarios absurdos en
 * vez de intentar adivinar qué quería decir el usuario.
 */
data class Vuelo(
    val origen: Aeropuerto,
    val destino: Aeropuerto,
    val salida: ZonedDateTime,
    val llegada: ZonedDateTime,
    val numero: String? = null,
    /** "14A", "7F"... La última letra manda: A/B/C izquierda, H/J/K derecha. */
    val asiento: String? = null,
) {

    val duracion: Duration get() = Duration.between(salida, llegada)

    val distanciaKm: Double
        get() = Geo.distanciaKm(origen.lat, origen.lon, destino.lat, destino.lon)

    /** Husos cruzados (negativos = hacia el oeste). */
    val husos: Int
        get() = ((llegada.offset.totalSeconds - salida.offset.totalSeconds) / 3600.0)
            .roundToInt()

    /** Velocidad media del vuelo. */
    val velocidadMediaKmH: Double
        get() = distanciaKm / (duracion.toMinutes() / 60.0)

    /** En qué lado del avión cae la ventanilla. */
    enum class Lado { IZQUIERDA, DERECHA }

    /** Qué lado tiene vistas según la letra del asiento. null si no lo sabemos
     *  o si la letra no es de ventanilla. */
    val ladoVentanilla: Lado?
        get() {
            // Only the last character counts, after trimming and uppercasing with a fixed locale.
            // "14A" gives A, and "14" returns null.
            val letra = asiento?.trim()?.uppercase(Locale.ROOT)?.lastOrNull() ?: return null
            if (!letra.isLetter()) return null
            return when (letra) {
                'A', 'B', 'C' -> Lado.IZQUIERDA
                'H', 'J', 'K' -> Lado.DERECHA
                else -> null
            }
        }

    /** Progreso 0→1 respecto a "ahora". */
    fun progreso(ahora: ZonedDateTime): Double {
        val total = duracion.toMillis()
        // A zero or negative duration returns 0 instead of dividing by zero.
        if (total <= 0) return 0.0
        val pasado = Duration.between(salida, ahora).toMillis().toDouble()
        // Before departure this gives 0, and after arrival it gives 1.
        return (pasado / total).coerceIn(0.0, 1.0)
    }

    fun restante(ahora: ZonedDateTime): Duration {
        val r = Duration.between(ahora, llegada)
        // After arrival it returns zero, never a negative time.
        return if (r.isNegative) Duration.ZERO else r
    }

    /**
     * Dónde está el avión ahora mismo, sobre la ruta entre los aeropuertos:
     * rumbo inicial y distancia recorrida según el progreso.
     */
    fun posicionEstimada(ahora: ZonedDateTime): Pair<Double, Double> {
        val p = progreso(ahora)
        val rumbo = Geo.rumboInicial(origen.lat, origen.lon, destino.lat, destino.lon)
        // The distance covered is the total times the clamped progress, along the initial heading.
        return Geo.destino(origen.lat, origen.lon, rumbo, distanciaKm * p)
    }

    /**
     * Km antes del destino en que empieza el descenso.
     * Regla 3:1 (3 millas náuticas por cada 1000 ft de altura).
     */
    fun kmParaTopeDeDescenso(alturaM: Double?): Double {
        // With no altitude, 10,668 m is 35,000 ft, so 35 × 3 = 105 NM, which is about 194 km.
        val h = alturaM ?: 10_668.0
        return (h * Atmosfera.PIES_POR_METRO / 1000.0) * 3.0 * 1.852
    }

    companion object {

        /**
         * Punto de entrada para crear un Vuelo fiable.
         *
         * Lo que lo rechaza:
         *  - algún aeropuerto con huso horario ilegible (sin él los horarios son inventados)
         *  - origen y destino iguales
         *  - llegada que no cae después de la salida en ese día ni en los dos siguientes
         *  - fecha de salida de hace más de un año o a más de dos años vista
         *  - duración fuera de 15 min..20 h
         *  - velocidad media imposible para un avión (más de 1100 km/h)
         */
        fun desde(
            origen: Aeropuerto,
            destino: Aeropuerto,
            fechaSalida: LocalDate,
            horaSalida: LocalTime,
            horaLlegada: LocalTime,
            numero: String? = null,
            asiento: String? = null,
        ): Resultado {

            val zonaOrigen = zonaDe(origen)
                ?: return Resultado.Problema(
                    "No reconozco el huso horario de ${origen.iata} (${origen.huso}). " +
                        "Sin eso no puedo calcular horarios."
                )
            val zonaDestino = zonaDe(destino)
                ?: return Resultado.Problema(
                    "No reconozco el huso horario de ${destino.iata} (${destino.huso})."
                )

            // Airports count as the same when their ICAO codes match.
            if (origen.icao == destino.icao) {
                return Resultado.Problema(
                    "El origen y el destino son el mismo aeropuerto."
                )
            }

            val salida = fechaSalida.atTime(horaSalida).atZone(zonaOrigen)

            // Probamos la misma fecha y las dos siguientes.
            val llegada = (0L..2L)
                .map { fechaSalida.plusDays(it).atTime(horaLlegada).atZone(zonaDestino) }
                .firstOrNull { it.isAfter(salida) }
                ?: return Resultado.Problema(Textos.de(R.string.vuelo_llegada_antes))

            // This uses the device's default zone, not the origin's.
            val hoy = LocalDate.now()
            if (fechaSalida.isBefore(hoy.minusYears(1))) {
                return Resultado.Problema(Textos.de(R.string.vuelo_fecha_vieja))
            }
            if (fechaSalida.isAfter(hoy.plusYears(2))) {
                return Resultado.Problema(Textos.de(R.string.vuelo_fecha_lejana, fechaSalida.year))
            }

            // The flight is built first because the duration and speed checks read it.
            val vuelo = Vuelo(origen, destino, salida, llegada, numero, asiento)

            val horas = vuelo.duracion.toMinutes() / 60.0
            // For example, 14 minutes is 0.233 h and is rejected.
            if (horas < 0.25) {
                return Resultado.Problema(
                    Textos.de(R.string.vuelo_muy_corto, vuelo.duracion.toMinutes().toInt()),
                )
            }
            if (horas > 20) {
                return Resultado.Problema(Textos.de(R.string.vuelo_muy_largo, horas.roundToInt()))
            }

            val kmh = vuelo.velocidadMediaKmH
            if (kmh > 1100) {
                return Resultado.Problema(
                    Textos.de(R.string.vuelo_muy_rapido, kmh.roundToInt()),
                )
            }

            return Resultado.Ok(vuelo)
        }

        /**
         * Any failure to parse the zone counts as unknown.
         */
        private fun zonaDe(a: Aeropuerto): ZoneId? =
            try { ZoneId.of(a.huso) } catch (_: Exception) { null }
    }

    /** Resultado de intentar crear un vuelo. */
    sealed interface Resultado {
        data class Ok(val vuelo: Vuelo) : Resultado
        data class Problema(val motivo: String) : Resultado
    }
}
