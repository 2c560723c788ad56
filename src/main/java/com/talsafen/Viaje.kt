package com.talsafen

import java.time.Duration

/**
 * Un viaje: uno o más tramos de vuelo encadenados. Un vuelo directo es
 * un viaje de un solo tramo.
 */
class Viaje(val tramos: List<Vuelo>) {
    val esUnoSolo get() = tramos.size <= 1
    val origen get() = tramos.firstOrNull()?.origen
    val destinoFinal get() = tramos.lastOrNull()?.destino
    val salida get() = tramos.firstOrNull()?.salida
    val llegada get() = tramos.lastOrNull()?.llegada
    /**
     * Destinations of every leg except the last; empty for a single leg.
     */
    val escalas get() = tramos.dropLast(1).map { it.destino }
    val puertaAPuerta get() = salida?.let { s ->
        llegada?.let { Duration.between(s.toInstant(), it.toInstant()) }
    }
    val enElAire: Duration
        get() = tramos.fold(Duration.ZERO) { acc, v -> acc + v.duracion }
    val enTierra: Duration
        get() = tramos.zipWithNext().fold(Duration.ZERO) { acc, (antes, despues) ->
            acc + Duration.between(antes.llegada.toInstant(), despues.salida.toInstant())
        }
    val distanciaSumaKm: Double
        get() = tramos.sumOf { it.distanciaKm }

    /** Número (desde 1) del tramo en el viaje, identificado por origen,
     *  destino y salida. null si el tramo es null o no es de este viaje. */
    fun numeroDe(tramo: Vuelo?): Int? {
        if (tramo == null) return null
        // Matches by airports and departure time rather than identity, so an equal copy of a leg
        // is found.
        val i = tramos.indexOfFirst {
            it.origen.icao == tramo.origen.icao &&
                it.destino.icao == tramo.destino.icao &&
                it.salida == tramo.salida
        }
        return if (i < 0) null else i + 1
    }

    /** La escala previa al tramo: el tiempo en tierra entre la llegada
     *  del tramo anterior y la salida de este.
     *  null si es el primero o no es de este viaje. */
    fun escalaAntesDe(tramo: Vuelo?): Duration? {
        val n = numeroDe(tramo) ?: return null
        if (n < 2) return null
        // n is 1-based: tramos[n − 2] is the previous leg and tramos[n − 1] is this one.
        return Duration.between(
            tramos[n - 2].llegada.toInstant(),
            tramos[n - 1].salida.toInstant(),
        )
    }

    companion object {
        /** Duración como «45 min» o «1 h 05»; «—» si es negativa. */
        fun reloj(d: Duration): String {
            val m = d.toMinutes()
            if (m < 0) return "—"
            // 45 gives "45 min"; 65 gives "1 h 05".
            return if (m < 60) "$m min" else "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
        }
    }
}
