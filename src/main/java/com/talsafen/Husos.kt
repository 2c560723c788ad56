package com.talsafen

import android.content.Context
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Determina en qué HUSO HORARIO está el avión y muestra la HORA ABAJO del huso
 * actual: la hora local exacta donde se está, en vez de la del teléfono.
 *
 * Los polígonos se leen de "husos.zon" y sus IDs se resuelven contra la base de
 * datos de zonas del teléfono.
 */
object Husos {
    data class HoraAbajo(
        val zona: String,     // nombre IANA, ej "Europe/London"
        val hora: String,     // "12:15"
        val nombre: String,   // corto, ej "London"
        val difHoras: Double, // diferencia vs hora propia del tel (para mostrar)
    )

    /**
     * Assigned before cargado, so a reader that sees cargado true also sees the loaded list.
     */
    @Volatile private var zonas: List<Region> = emptyList()
    @Volatile var cargado = false
        private set

    /**
     * Double-checked: the lock-free test skips the lock once loaded; forzar rereads the file.
     */
    fun cargar(contexto: Context, forzar: Boolean = false) {
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return
            zonas = leerPoligonos(contexto, "husos.zon", 300)
            cargado = true
        }
    }

    /** ID IANA del huso que contiene (lat, lon), o null si el punto cae en un hueco sin polígono. */
    fun en(lat: Double, lon: Double): String? {
        // Scaled to 1e-5 degree integers to match the bounding-box fields; toInt truncates toward
        // zero.
        val plon = (lon * 100000).toInt()
        val plat = (lat * 100000).toInt()
        for (z in zonas) {
            if (plon < z.minLon || plon > z.maxLon || plat < z.minLat || plat > z.maxLat) continue
            // The first zone in list order whose ring contains the point wins.
            for (anillo in z.anillos) if (puntoDentro(lon, lat, anillo)) return z.id
        }
        return null
    }

    /**
     * La hora en el instante [momento] en el huso donde está el avión (no la hora propia). Null si fuera
     * de todo polígono o si el ID del huso no se resuelve contra tzdata del teléfono.
     */
    fun horaAbajo(lat: Double, lon: Double, momento: Long): HoraAbajo? {
        val zonaId = en(lat, lon) ?: return null
        // ZoneId.of throws on IDs this tzdata lacks; that yields null.
        val huso = try { ZoneId.of(zonaId) } catch (_: Exception) { return null }
        val ahoraAbajo = ZonedDateTime.ofInstant(Instant.ofEpochMilli(momento), huso)
        val ahoraTel = ZonedDateTime.ofInstant(Instant.ofEpochMilli(momento), ZoneId.systemDefault())
        // Fractional hours: +5:30 below, +1:00 phone gives (19800 - 3600) / 3600 = 4.5.
        val difHoras = (ahoraAbajo.offset.totalSeconds - ahoraTel.offset.totalSeconds) / 3600.0
        return HoraAbajo(
            zona = zonaId,
            hora = ahoraAbajo.format(FORMATO),
            nombre = zonaId.substringAfterLast('/').replace('_', ' '),
            difHoras = difHoras,
        )
    }

    fun resumen(): String = if (!cargado) "sin cargar" else "${zonas.size} zonas"

    private val FORMATO = DateTimeFormatter.ofPattern("HH:mm")
}
