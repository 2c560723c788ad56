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
        val encontradas = ArrayList<Region>(4)
        for (r in regiones) {
            // A cheap bounding-box test runs before the point-in-polygon test.
            if (x < r.minLon || x > r.maxLon || y < r.minLat || y > r.maxLat) continue
            if (r.anillos.any { puntoDentro(lon, lat, it) }) encontradas.add(r)
        }
        if (encontradas.size > 1) encontradas.sortByDescending { peso(it.id) }
        return if (encontradas.size <= cuantas) encontradas else encontradas.subList(0, cuantas)
    }

    // ─── accidentes cercanos ────────────────────────────────────────────────

    /** El accidente mas cercano dentro de [radioKm], con su distancia en km. */
    fun picoMasCercano(lat: Double, lon: Double, radioKm: Double = 150.0): Pair<Accidente, Double>? {
        // About 111.32 km per degree of latitude; 150 km is roughly 1.35°. Longitude is not
        // prefiltered.
        val margenLat = radioKm / 111.32
        var mejor: Accidente? = null
        // Starting at the radius means only points strictly closer count; on ties, the first one
        // found is kept.
        var mejorKm = radioKm
        for (p in puntos) {
            if (abs(p.lat - lat) > margenLat) continue
            val d = Geo.distanciaKm(lat, lon, p.lat, p.lon)
            if (d < mejorKm) { mejorKm = d; mejor = p }
        }
        return mejor?.let { it to mejorKm }
    }

    fun todas(): List<Region> = regiones
    fun accidentes(): List<Accidente> = puntos

    fun resumen(): String = if (!cargado) "sin cargar"
        else "${regiones.size} regiones, ${puntos.size} accidentes"
}

// Palabras de cada clase de sitio, en el idioma del momento, y su rareza.
//
// Usa R (los textos de strings.xml con su traducción) → lenguaje en vivo.
// El "peso" da la rareza de cada clase de sitio, sin escribir mil nombres.

/** Peso: rareza con la que el globo cae solo si hay muchos sitios. */
internal fun peso(clase: String): Int = when (clase) {
    "ocean" -> 2;      "continent" -> 1;  "sea" -> 5;      "gulf", "bay" -> 8
    "strait" -> 8;     "island" -> 7;     "island group" -> 6
    "peninsula", "pen/cape" -> 7
    "lake" -> 7;       "river" -> 7;      "channel" -> 8
    "delta" -> 9;      "coast" -> 6;      "reef" -> 9
    "fjord" -> 9;      "basin" -> 8;      "lagoon" -> 9
    "range/mtn" -> 8;  "plateau" -> 8;  "lowland", "plain" -> 6
    "valley" -> 9;     "gorge", "depression" -> 9
    "desert" -> 8;     "tundra" -> 8;      "wetlands" -> 8;  "isthmus" -> 7
    "geoarea" -> 3; "foothills" -> 8
    "sound" -> 8;      "inlet" -> 9
    else -> 4
}

/**
 * Nombre local de un sitio, según el idioma del momento:
 *  - Muchos sitios traen guardados DOS nombres separados por una barra
 *    vertical. En español se usa la primera parte; en cualquier otro
 *    idioma, la segunda.
 *  - Con un solo nombre, se usa siempre, sea cual sea el idioma.
 */
fun nombreLocal(r: Region): String {
    // The first bar splits the name, so "A|B" gives "A" in Spanish and "B" in any other language.
    // Any later bars stay inside the second part.
    val barra = r.nombre.indexOf('|')
    // With no bar, the whole stored name is returned in every language.
    if (barra < 0) return r.nombre
    // Textos.enCastellano is read on every call, so a language change shows on the next call.
    // Neither part includes the bar itself.
    return if (Textos.enCastellano) r.nombre.substring(0, barra)
    else r.nombre.substring(barra + 1)
}

/** Clase geográfica en palabras, en el idioma del momento (R). */
fun claseEnPalabras(clase: String): String = Textos.de(
    when (clase) {
        "ocean" -> R.string.gf_oceano;            "sea" -> R.string.gf_mar
        "bay" -> R.string.gf_bahia;                "strait" -> R.string.gf_estrecho
        "island" -> R.string.gf_isla;              "island group" -> R.string.gf_archipielago
        "peninsula", "pen/cape" -> R.string.gf_peninsula; "cape" -> R.string.gf_cabo
        "lake" -> R.string.gf_lago;                "river" -> R.string.gf_rio
        "channel" -> R.string.gf_estrecho;            "delta" -> R.string.gf_delta
        "coast" -> R.string.gf_costa;              "reef" -> R.string.gf_arrecife;       "gulf" -> R.string.gf_golfo
        "fjord" -> R.string.gf_fiordo;             "continent" -> R.string.gf_continente
        "basin" -> R.string.gf_cuenca;             "lagoon" -> R.string.gf_laguna
        "range/mtn" -> R.string.gf_cordillera;     "mountain" -> R.string.gf_montana
        "plateau" -> R.string.gf_meseta
        "lowland", "plain" -> R.string.gf_llanura; "valley" -> R.string.gf_valle
        "gorge" -> R.string.gf_valle
        "depression" -> R.string.gf_depresion
        "desert" -> R.string.gf_desierto;          "tundra" -> R.string.gf_tundra
        "wetlands" -> R.string.gf_humedal;            "isthmus" -> R.string.gf_istmo
        "geoarea" -> R.string.gf_region;    "foothills" -> R.string.gf_sierras
        "sound", "inlet" -> R.string.gf_estrecho
        else -> R.string.gf_region
    }
)
