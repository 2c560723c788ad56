package com.talsafen

import android.content.Context
import kotlin.math.abs

/**
 * El piso: geografia.fir (regiones) + geografia.tsv (accidentes de la
 * tierra). Se leen UNA vez.
 */
object Geografia {

    @Volatile private var regiones: List<Region> = emptyList()
    @Volatile private var puntos: List<Accidente> = emptyList()
    @Volatile var cargado = false
        private set

    fun cargar(contexto: Context, forzar: Boolean = false) {
        // Double-checked: cargado is volatile, so the fast path skips the lock once loading has
        // finished.
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return
            // A read failure leaves no regions but still marks the data as loaded, so it is only
            // retried with forzar.
            regiones = try {
                leerPoligonos(contexto, "geografia.fir", 800)
            } catch (e: Exception) {
                Registro.anotar("datos", "geografia.fir no se pudo leer: ${e.message}")
                emptyList()
            }
            puntos = leerPuntos(contexto)
            cargado = true
        }
    }

    private fun leerPuntos(contexto: Context): List<Accidente> {
        val lista = ArrayList<Accidente>(900)
        try {
            // On a failure partway through, the rows already parsed are kept.
            Datos.abrir(contexto, "geografia.tsv").bufferedReader().useLines { lineas ->
                for (linea in lineas) {
                    if (linea.isEmpty() || linea[0] == '#') continue
                    val c = linea.split('\t')
                    // Rows with fewer than six columns, or an unparsable lat or lon, are dropped;
                    // a bad sixth column becomes null instead.
                    if (c.size < 6) continue
                    val lat = c[2].toDoubleOrNull() ?: continue
                    val lon = c[3].toDoubleOrNull() ?: continue
                    lista.add(Accidente(c[0], c[1], lat, lon, c[4], c[5].toIntOrNull()))
                }
            }
        } catch (e: Exception) {
            Registro.anotar("datos", "geografia.tsv no se pudo leer: ${e.message}")
        }
        return lista
    }

    // ─── sobre que estoy ────────────────────────────────────────────────────

    /** Las regiones del piso que contienen el punto, de mayor a menor peso,
     *  hasta [cuantas]. */
    fun sobreQueEstoy(lat: Double, lon: Double, cuantas: Int = 3): List<Region> {
        // Scaled to integer hundred-thousandths of a degree to match the bounding boxes; -58.38
        // becomes -5838000.
        val x = (lon * 100_000).toInt()
        val y = (lat * 100_000).toInt()
        val rr = ArrayList<Region>(4)
        for (r in regiones) {
            // A cheap bounding-box test runs before the point-in-polygon test.
            if (x < r.minLon || x > r.maxLon || y < r.minLat || y > r.maxLat) continue
            if (r.anillos.any { puntoDentro(lon, lat, it) }) rr.add(r)
        }
        if (rr.size > 1) rr.sortByDescending { peso(it.id) }
        return if (rr.size <= cuantas) rr else rr.subList(0, cuantas)
    }

    // ─── accidentes cercanos ────────────────────────────────────────────────

    /** El accidente mas cercano dentro de [radioKm], con su distancia en km. */
    fun picoMasCercano(lat: Double, lon: Double, radioKm: Double = 150.0): Pair<Accidente, Double>? {
        // About 111.32 km per degree of latitude; 150 km is roughly 1.35°. Longitude is not
        // prefiltered.
        val luzKm = radioKm / 111.32
        var mejor: Accidente? = null
        // Starting at the radius means only points strictly closer count; on ties, the first one
        // found is kept.
        var dKm = radioKm
        for (p in puntos) {
            if (abs(p.lat - lat) > luzKm) continue
            val d = Geo.distanciaKm(lat, lon, p.lat, p.lon)
            if (d < dKm) { dKm = d; mejor = p }
        }
        return mejor?.let { it to dKm }
    }

    fun todas(): List<Region> = regiones
    fun accidentes(): List<Accidente> = puntos

    fun resumen(): String = if (!cargado) "sin cargar"
        else "${regiones.size} regiones, ${puntos.size} accidentes"
}
