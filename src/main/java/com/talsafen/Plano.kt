package com.talsafen

/**
 * El plano de un aeropuerto: su centro y sus piezas (pistas, rodajes,
 * plataformas, terminales, puertas, helipuertos y mangas).
 */
class Plano(
    val icao: String,
    val lat: Double,
    val lon: Double,
    val piezas: List<Pieza>,
) {
    /**
     * Scans piezas on every read. Only type TIPO_PUERTA counts here, not TIPO_MANGA.
     */
    val puertas: Int get() = piezas.count { it.tipo == TIPO_PUERTA }
    val pistas: Int get() = piezas.count { it.tipo == TIPO_PISTA }

    companion object {
        // Los codigos de tipo de pieza, como vienen en el archivo.
        // These values must match the type byte each piece carries in the file.
        const val TIPO_PISTA = 1
        const val TIPO_RODAJE = 2
        const val TIPO_PLATAFORMA = 3
        const val TIPO_TERMINAL = 4
        const val TIPO_PUERTA = 5
        const val TIPO_HELIPUERTO = 6
        const val TIPO_MANGA = 7
    }
}
