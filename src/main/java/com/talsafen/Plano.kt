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
     * Scans piezas on every read. Only type PISTA_PUERTA counts here, not PISTA_MANGA.
     */
    val puertas: Int get() = piezas.count { it.tipo == PISTA_PUERTA }
    val pistas: Int get() = piezas.count { it.tipo == PISTA_PISTA }

    companion object {
        // Los codigos de tipo de pieza, como vienen en el archivo.
        const val PISTA_PISTA = 1
        /**
         * These values must match the type byte each piece carries in the file.
         */
        const val PISTA_RODAJE = 2
        const val PISTA_PLATAFORMA = 3
        const val PISTA_TERMINAL = 4
        const val PISTA_PUERTA = 5
        const val PISTA_HELIPUERTO = 6
        const val PISTA_MANGA = 7
    }
}
