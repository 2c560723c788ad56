package com.talsafen

import kotlin.math.roundToInt

/**
 * Aeropuertos ALTERNOS: los más cercanos al avión capaces
 * de recibir un jet según el catálogo (pista ≥ 2000 m), calculados en vivo
 * desde su posición.
 */
object Alternos {

    const val PISTA_JET_M = 2000

    data class Cerca(
        val aeropuerto: Aeropuerto,
        val distanciaKm: Double,
        val rumbo: Double,
        val pistaM: Int,
        /** Minutos hasta llegar a su velocidad actual (null si va a 100 km/h o menos) */
        val minutos: Int?,
    )

    fun cerca(lat: Double, lon: Double, velKmH: Double, pistaMinimaM: Int = PISTA_JET_M, cuantos: Int = 8): List<Cerca> {
        // Returns an empty list until the airport catalogue is loaded.
        if (!Aeropuertos.cargado) return emptyList()
        val lista = ArrayList<Cerca>(64)
        for (apt in Aeropuertos.todos()) {
            // Compares the longest runway; an airport with no runways listed is skipped.
            val largo = Aeropuertos.pistasDe(apt.icao).maxOfOrNull { it.largoM } ?: continue
            if (largo < pistaMinimaM) continue
            val d = Geo.distanciaKm(lat, lon, apt.lat, apt.lon)
            // At 100 km/h or less no time is given; 300 km at 600 km/h gives 30 minutes.
            val min = if (velKmH > 100) ((d / velKmH) * 60).roundToInt() else null
            lista += Cerca(
                aeropuerto = apt,
                distanciaKm = d,
                rumbo = Geo.rumboInicial(lat, lon, apt.lat, apt.lon),
                pistaM = largo,
                minutos = min,
            )
        }
        // Sorted before trimming so the nearest cuantos are kept; fewer are returned when fewer
        // qualify.
        lista.sortBy { it.distanciaKm }
        return lista.take(cuantos)
    }

    /**
     * Separación al alterno más cercano → sensación de soledad.
     */
    fun soledad(masCercano: Cerca?): String = Textos.de(
        when {
            masCercano == null -> R.string.alt_sin_base
            masCercano.distanciaKm < 150 -> R.string.alt_cubierta
            masCercano.distanciaKm < 400 -> R.string.alt_a_mano
            masCercano.distanciaKm < 800 -> R.string.alt_despejada
            masCercano.distanciaKm < 1500 -> R.string.alt_medio_nada
            else -> R.string.alt_remoto
        }
    )
}
