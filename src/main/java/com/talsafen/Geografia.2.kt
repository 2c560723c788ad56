package com.talsafen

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
