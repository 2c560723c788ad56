package com.talsafen

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Base de radioayudas, cargada de assets o de su copia actualizada, y la matemática para orientarse por VOR/DME:
 * radioayuda más cercana, distancia oblicua y radial magnético.
 */
object Radioayudas {

    private const val CLAVE = "radioayudas_visibles"
    private const val PREFS = "talsafen"
    private const val ARCHIVO = "radioayudas.tsv"

    /** Estado observable: si las radioayudas se muestran en el mapa. */
    var visibles by mutableStateOf(false)
        private set

    @Volatile var cargado = false
        private set
    @Volatile private var lista: List<Radioayuda> = emptyList()

    fun cargarPreferencia(contexto: Context) {
        visibles = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(CLAVE, false)
    }

    fun alternar(contexto: Context) {
        visibles = !visibles
        // apply() writes asynchronously, and the in-memory state has already changed.
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(CLAVE, visibles).apply()
        Registro.anotar("radioayudas", if (visibles) "encendidas" else "apagadas")
    }

    /** Lee el TSV (la copia actualizada o la de assets) línea a línea; solo la primera vez, salvo que se fuerce. */
    fun cargar(contexto: Context, forzar: Boolean = false) {
        if (cargado && !forzar) return
        val nuevas = ArrayList<Radioayuda>(11000)
        Datos.abrir(contexto, ARCHIVO).bufferedReader().use { r -> leer(r, nuevas) }
        // The list is published before the flag, so a reader that sees cargado as true also sees
        // the full list.
        lista = nuevas
        cargado = true
    }

    private fun leer(r: java.io.BufferedReader, destino: MutableList<Radioayuda>) {
        r.forEachLine { linea ->
            val c = linea.split('\t')
            // Lines with fewer than 12 columns, or with a non-numeric lat or lon, are skipped
            // silently. Other empty or bad fields become null.
            if (c.size < 12) return@forEachLine
            val lat = c[3].toDoubleOrNull() ?: return@forEachLine
            val lon = c[4].toDoubleOrNull() ?: return@forEachLine
            destino += Radioayuda(
                ident = c[0],
                tipo = c[1],
                nombre = c[2],
                lat = lat,
                lon = lon,
                frecuenciaKhz = c[5].toIntOrNull(),
                canalDme = c[6].ifBlank { null },
                pais = c[7],
                variacionMag = c[8].toDoubleOrNull(),
                dmeLat = c[9].toDoubleOrNull(),
                dmeLon = c[10].toDoubleOrNull(),
                aeropuerto = c[11].ifBlank { null },
            )
        }
    }

    fun cantidad(): Int = lista.size

    fun resumen(): String {
        if (!cargado) return "radioayudas: sin cargar"
        val porTipo = lista.groupingBy { it.tipo }.eachCount()
        return "radioayudas: ${lista.size} · " +
            porTipo.entries.sortedByDescending { it.value }.joinToString(" ") { "${it.key}=${it.value}" }
    }

    /** Radioayudas dentro de la caja dada, hasta `tope`. */
    fun enCaja(latMin: Double, latMax: Double, lonMin: Double, lonMax: Double, tope: Int = 60): List<Radioayuda> {
        if (!cargado) return emptyList()
        val salida = ArrayList<Radioayuda>(tope)
        for (r in lista) {
            // The bounds are inclusive. If lonMin > lonMax, the range is empty and nothing
            // matches.
            if (r.lat !in latMin..latMax || r.lon !in lonMin..lonMax) continue
            salida += r
            // The first `tope` matches in file order are returned, not the nearest ones.
            if (salida.size >= tope) break
        }
        return salida
    }

    data class Fijo(val ayuda: Radioayuda, val nm: Double, /** radial MAGNÉTICO desde la radioayuda */ val radial: Int)

    /**
     * Radioayuda más cercana dentro de `dentroKm`, favoreciendo las que tienen DME,
     * con su distancia oblicua en nm y el radial magnético en que está el avión.
     */
    fun masCercana(lat: Double, lon: Double, alturaM: Double?, dentroKm: Double = 400.0): Fijo? {
        if (!cargado) return null
        var mejor: Radioayuda? = null
        var costo = Double.MAX_VALUE
        for (r in lista) {
            val km = Geo.distanciaKm(lat, lon, r.latDme, r.lonDme)
            if (km > dentroKm) continue
            // Only the selection is weighted. A DME station at 100 km costs 80, so it beats a
            // plain VOR at 85 km. The reported distance stays unweighted.
            val c = if (r.tieneDme) km * COSTO_DME else km
            if (c < costo) { costo = c; mejor = r }
        }
        val r = mejor ?: return null
        return Fijo(r, distanciaNm(lat, lon, alturaM, r), radialDesde(lat, lon, r))
    }

    /** El telémetro no mide a nivel del mar: es diagonal, con la altura del propio avión. */
    private fun distanciaNm(lat: Double, lon: Double, alturaM: Double?, a: Radioayuda): Double {
        val m = Geo.distanciaKm(lat, lon, a.latDme, a.lonDme) * 1000.0
        val h = alturaM ?: 0.0
        // A null height gives ground distance. For example, 10 km on the ground at 3000 m height
        // gives sqrt(10000² + 3000²) ≈ 10440 m, which is about 5.64 nm.
        return sqrt(m * m + h * h) / 1852.0
    }

    /** Factor que acorta la distancia de las radioayudas con DME, para que ganen a igual distancia. */
    private const val COSTO_DME = 0.8

    /** Radial = rumbo desde la ayuda hasta el avión − variación magnética. */
    private fun radialDesde(lat: Double, lon: Double, a: Radioayuda): Int {
        // The bearing is taken from the station position, while the distance uses the DME
        // position.
        val verdadero = Geo.rumboInicial(a.lat, a.lon, lat, lon)
        // Kotlin's % keeps the sign of the dividend, so -5 stays -5 and becomes 355 on the next
        // line.
        var magnetico = (verdadero - (a.variacionMag ?: 0.0)) % 360.0
        if (magnetico < 0.0) magnetico += 360.0
        val grados = Math.round(magnetico).toInt()
        // Radials run from 1 to 360. A value that rounds to 0 is reported as 360.
        return if (grados == 0) 360 else grados
    }

    /** Valor absoluto de la variación magnética, o "sin dato" si no se conoce. */
    fun correccionMagnetica(a: Radioayuda): String {
        val v = a.variacionMag ?: return "sin dato"
        return "%.1f°".format(abs(v))
    }
}
