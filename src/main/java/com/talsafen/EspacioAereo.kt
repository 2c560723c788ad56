package com.talsafen

import android.content.Context

/** Consulta: ¿en qué región estoy? Un punto en un polígono y sabemos bajo qué FIR
 *  vuela. */
object EspacioAereo {

    @Volatile
    private var regiones: List<Region> = emptyList()

    @Volatile
    var cargado: Boolean = false
        private set

    fun cargar(contexto: Context, forzar: Boolean = false) {
        // This is a fast path without the lock. The check is repeated inside the lock so
        // concurrent callers load only once.
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return
            regiones = leerPoligonos(contexto, "espacio.fir", minimo = 500)
            // Set after the list, so a reader that sees true also sees the regions.
            cargado = true
        }
    }

    /** Todas las regiones cargadas. */
    fun todas(): List<Region> = regiones

    /** Región que contiene (lat,lon), o null si no cae en ninguna. */
    fun en(lat: Double, lon: Double): Region? {
        // Scaled ×100000 and truncated toward zero to match the integer bounds. The box test runs
        // before the ring test. The first match wins, so list order settles overlaps.
        val q = (lon * 100_000).toInt() to (lat * 100_000).toInt()
        return regiones.firstOrNull { r ->
            q.first in r.minLon..r.maxLon && q.second in r.minLat..r.maxLat &&
                r.anillos.any { puntoDentro(lon, lat, it) }
        }
    }

    fun resumen(): String = if (!cargado) "sin cargar" else "${regiones.size} regiones"

    val ADVERTENCIA: String get() = Textos.de(R.string.fir_advertencia)
}
