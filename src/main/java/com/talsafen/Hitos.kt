package com.talsafen

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Hitos del viaje: acontecimientos que dicen algo de dónde se está (cruce del ecuador,
 * del antimeridiano o de Greenwich, cambio de FIR, de huso, de región, mar↔tierra).
 * Los detecta [revisar] y quedan apuntados en un TSV propio (hitos.tsv) con tope.
 */
object Hitos {
    data class Hito(
        val id: String,
        val texto: String,
        val detalle: String?,
        val momento: Long,
        val lat: Double,
        val lon: Double,
    )

    private const val ARCHIVO = "hitos.tsv"
    private const val TOPE = 60

    @Volatile private var lista: List<Hito> = emptyList()
    @Volatile private var cargado = false

    fun todos(): List<Hito> = lista

    /** Carga el archivo una vez (idempotente). */
    fun cargar(contexto: Context) {
        // Double-checked with the lock below, so concurrent callers read the file only once.
        if (cargado) return
        synchronized(this) {
            if (cargado) return
            val archivo = File(contexto.filesDir, ARCHIVO)
            val leidos = ArrayList<Hito>(TOPE)
            if (archivo.exists()) try {
                // Only the newest TOPE lines stay: they are read, then the file is cut back to them.
                val todas = archivo.readLines()
                todas.takeLast(TOPE).forEach { l ->
                    val c = l.split('\t')
                    // Lines with fewer than six fields are skipped, and unparsable numbers become
                    // 0.
                    if (c.size >= 6) leidos.add(
                        Hito(c[1], c[2], c[3].takeIf { it.isNotEmpty() },
                            c[0].toLongOrNull() ?: 0L, c[4].toDoubleOrNull() ?: 0.0, c[5].toDoubleOrNull() ?: 0.0)
                    )
                }
                if (todas.size > TOPE) archivo.writeText(todas.takeLast(TOPE).joinToString("") { "$it\n" })
            } catch (e: Throwable) { Registro.anotar("hitos", "no se pudo leer: ${e.message}") }
            // A read failure still marks the list as loaded, empty; a failed trim keeps the lines
            // already read.
            lista = leidos
            cargado = true
        }
    }

    fun limpiar(contexto: Context) {
        synchronized(this) {
            // Resetting the key and the last state means the next point starts fresh. The loaded
            // flag stays set, so the deleted file is not reread.
            lista = emptyList(); ultLat = null; ultLon = null; ultFir = null; ultHuso = null; ultEnAgua = null; ultRegion = null; clave = 0L
            try { File(contexto.filesDir, ARCHIVO).delete() } catch (_: Throwable) { }
            Registro.anotar("hitos", "borrados")
        }
    }

    private fun anotar(contexto: Context, id: String, texto: String, detalle: String?, pos: Posicion) {
        val h = Hito(id, texto, detalle, pos.momento, pos.lat, pos.lon)
        synchronized(this) {
            // Only the newest TOPE entries stay in memory; the file is appended to, and cut back on load.
            lista = (lista + h).let { if (it.size > TOPE) it.subList(it.size - TOPE, it.size).toList() else it }
            try {
                File(contexto.filesDir, ARCHIVO).appendText(
                    listOf(h.momento, h.id, h.texto, h.detalle ?: "", "%.5f".format(Locale.ROOT, h.lat), "%.5f".format(Locale.ROOT, h.lon))
                        .joinToString("\t") + "\n"
                )
            } catch (_: Throwable) { }
        }
        Registro.anotar("hitos", "$id · $texto")
    }

    // Estado del último punto revisado (los puntos repetidos no lo avanzan).
    private var ultLat: Double? = null
    private var ultLon: Double? = null
    private var ultFir: String? = null
    private var ultHuso: String? = null
    private var ultEnAgua: Boolean? = null
    private var ultRegion: String? = null
    private var clave = 0L

    /**
     * Evalúa los hitos del punto respecto del último: ecuador, antimeridiano/Greenwich,
     * área FIR, huso horario y, si la geografía está cargada, mar↔tierra o cambio de
     * región. Devuelve si anotó alguno.
     */
    fun revisar(contexto: Context, pos: Posicion): Boolean {
        // The list is loaded first, so a new hito is appended to what is already on disk.
        cargar(contexto)
        // Misma posición (redondeada a centésimas de grado) que la anterior: nada que revisar.
        val c = (pos.lat * 100).toLong() * 100000 + (pos.lon * 100).toLong()
        // For example, lat 40.4168 and lon -3.7038 give 4041·100000 − 370 = 404099630. toLong
        // truncates toward zero.
        if (c == clave) return false
        clave = c
        var anotado = false
        // The first point has no previous position, so it can never count as a crossing.
        val pLat = ultLat; val pLon = ultLon
        // Latitude 0 counts as north.
        if (pLat != null && (pLat >= 0) != (pos.lat >= 0)) {
            anotado = true
            anotar(contexto, "ecuador", Textos.de(R.string.hi_ecuador),
                Textos.de(if (pos.lat >= 0) R.string.hi_hemisferio_norte else R.string.hi_hemisferio_sur), pos)
        }
        if (pLon != null && (pLon >= 0) != (pos.lon >= 0)) {
            anotado = true
            // Un salto de más de 180° en longitud es cruzar el antimeridiano; si no, Greenwich.
            if (Math.abs(pos.lon - pLon) > 180) anotar(contexto, "antimeridiano",
                Textos.de(R.string.hi_antimeridiano), Textos.de(R.string.hi_antimeridiano_pie), pos)
            else anotar(contexto, "greenwich", Textos.de(R.string.hi_greenwich),
                Textos.de(R.string.hi_greenwich_pie), pos)
        }
        if (EspacioAereo.cargado) {
            val fir = EspacioAereo.en(pos.lat, pos.lon)?.nombre
            val anterior = ultFir
            // Solo cuenta el cambio entre dos FIR conocidos; salir a ninguno no se anota.
            if (fir != null && anterior != null && fir != anterior) {
                anotado = true
                anotar(contexto, "fir", Textos.de(R.string.hi_fir, fir),
                    Textos.de(R.string.hi_fir_pie, anterior), pos)
            }
            // Keeps the last known FIR while outside all of them, so re-entering a different one
            // still counts as a change.
            if (fir != null) ultFir = fir
        }
        // Frontera de huso horario.
        if (Husos.cargado) {
            val huso = Husos.horaAbajo(pos.lat, pos.lon, pos.momento)
            val hAnterior = ultHuso
            if (huso != null && hAnterior != null && huso.nombre != hAnterior) {
                anotado = true
                anotar(contexto, "huso", Textos.de(R.string.hi_huso, huso.nombre),
                    Textos.de(R.string.hi_huso_pie, huso.hora), pos)
            }
            // Same as with the FIR: a point with no time zone keeps the previous one.
            if (huso != null) ultHuso = huso.nombre
        }
        // Cruce mar↔tierra o cambio de región.
        if (Geografia.cargado) {
            val regiones = Geografia.sobreQueEstoy(pos.lat, pos.lon, 3)
            val principal = regiones.firstOrNull()
            val enMar = regiones.any { it.oceanico }
            if (principal != null) {
                val nombreRegion = nombreLocal(principal)
                val anteriorMar = ultEnAgua
                // A sea↔land change takes precedence over a region change at the same point. The
                // region is updated either way.
                if (anteriorMar != null && enMar != anteriorMar) {
                    anotado = true
                    anotar(contexto, if (enMar) "al_mar" else "a_tierra",
                        Textos.de(if (enMar) R.string.hi_al_mar else R.string.hi_a_tierra), nombreRegion, pos)
                } else if (ultRegion != null && nombreRegion != ultRegion) {
                    anotado = true
                    anotar(contexto, "region", Textos.de(R.string.hi_region, nombreRegion),
                        claseEnPalabras(principal.id), pos)
                }
                ultRegion = nombreRegion
                ultEnAgua = enMar
            }
        }
        ultLat = pos.lat; ultLon = pos.lon
        return anotado
    }
}
