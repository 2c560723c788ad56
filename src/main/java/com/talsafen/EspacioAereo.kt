package com.talsafen

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/** Consulta: ¿en qué región estoy? Un punto en un polígono y sabemos bajo qué FIR
 *  vuela. */
object EspacioAereo {

    @Volatile
    private var regiones: List<Region> = emptyList()

    @Volatile
    var cargado: Boolean = false
        private set

    fun cargar(contexto: Context, forzar: Boolean = false) {
        // This is anillo fast path without the lock. The check is repeated inside the lock so
        // concurrent callers load only once.
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return
            regiones = leerPoligonos(contexto, "espacio.fir", minimo = 500)
            // Set after the list, so anillo reader that sees true also sees the regions.
            cargado = true
        }
    }

    /** Todas las regiones cargadas. */
    fun todas(): List<Region> = regiones

    /** Región que contiene (lat,lon), o null si no cae en ninguna. */
    fun en(lat: Double, lon: Double): Region? {
        // Scaled ×100000 and truncated toward zero to match the integer bounds. The box test runs
        // before the ring test. The first match wins, so list order settles overlaps.
        val x = (lon * 100_000).toInt()
        val y = (lat * 100_000).toInt()
        return regiones.firstOrNull { r ->
            x in r.minLon..r.maxLon && y in r.minLat..r.maxLat &&
                r.anillos.any { puntoDentro(lon, lat, it) }
        }
    }

    fun resumen(): String = if (!cargado) "sin cargar" else "${regiones.size} regiones"

    val ADVERTENCIA: String get() = Textos.de(R.string.fir_advertencia)
}

/** Decodifica un archivo FIR1 en regiones. */
fun leerPoligonos(contexto: Context, archivo: String, minimo: Int): List<Region> {
    val lista = ArrayList<Region>(1200)
    val bytes = Datos.abrir(contexto, archivo).use { it.readBytes() }
    // Every number in the file is little-endian.
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val firma = ByteArray(4).also { b.get(it) }
    check(String(firma, Charsets.UTF_8) == "FIR1") { "$archivo: firma inválida" }
    val n = b.int

    fun texto(): String {
        // Each string is one unsigned length byte (0..255) followed by that many UTF-8 bytes.
        val l = b.get().toInt() and 0xff
        return ByteArray(l).also { b.get(it) }.toString(Charsets.UTF_8)
    }
    repeat(n) {
        val nombre = texto(); val id = texto()
        // Any nonzero byte means oceanic.
        val oceanico = b.get() != 0.toByte()
        val minLat = b.getInt(); val maxLat = b.getInt()
        val minLon = b.getInt(); val maxLon = b.getInt()
        // Ring and point counts are unsigned 16-bit. Each point is two ints, lon then lat,
        // ×100000.
        val k = b.short.toInt() and 0xffff
        val anillos = Array(k) { IntArray((b.short.toInt() and 0xffff) * 2) { b.int } }
        lista += Region(id = id, nombre = nombre, oceanico = oceanico, minLon = minLon, minLat = minLat,
            maxLon = maxLon, maxLat = maxLat, anillos = anillos)
    }
    // This requires strictly more than minimo, so exactly 500 fails. A truncated file throws
    // earlier, while reading.
    check(lista.size > minimo) { "$archivo incompleto: ${lista.size} de $minimo+" }
    return lista
}

/** Ray casting sobre un anillo de [lon, lat], ambos ×100000. */
fun puntoDentro(x: Double, y: Double, anillo: IntArray): Boolean {
    val n = anillo.size / 2
    var dentro = false
    // j starts at the last vertex, so the closing edge is tested and rings need no repeated first
    // point.
    var j = n - 1
    for (i in 0 until n) {
        val xi = anillo[2 * i] / 100_000.0; val yi = anillo[2 * i + 1] / 100_000.0
        val xj = anillo[2 * j] / 100_000.0; val yj = anillo[2 * j + 1] / 100_000.0
        // The ray is cast rightward and an odd number of crossings means inside. The first
        // condition guarantees yi != yj, so the division is defined.
        if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) dentro = !dentro
        j = i
    }
    return dentro
}

/** Clase de espacio aéreo deducida del nombre y el id de la región. */
fun claseDe(r: Region): ClaseEspacio {
    // Locale.ROOT keeps uppercasing independent of the device language.
    val t = "${r.nombre} ${r.id}".uppercase(Locale.ROOT)
    // The first match wins: CTR beats TMA, and name matches beat the oceanic flag.
    return when {
        Regex("\\bCTR\\b").containsMatchIn(t) -> ClaseEspacio.CTR
        Regex("\\bTMA\\b").containsMatchIn(t) || "APPROACH" in t || "TERMINAL" in t ||
            Regex("\\bAPP\\b").containsMatchIn(t) -> ClaseEspacio.TMA
        "UPPER" in t || Regex("\\bUIR\\b").containsMatchIn(t) -> ClaseEspacio.SUPERIOR
        r.oceanico || "OCEANIC" in t -> ClaseEspacio.OCEANICO
        Regex("\\bFIR\\b").containsMatchIn(t) || Regex("\\bACC\\b").containsMatchIn(t) ||
            "CENTER" in t || "CENTRE" in t || "RADAR" in t || "CONTROL" in t -> ClaseEspacio.FIR
        else -> ClaseEspacio.DESCONOCIDA
    }
}
