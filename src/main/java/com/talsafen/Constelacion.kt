package com.talsafen

/**
 * Constelaciones, tal como las nombra el teléfono.
 *
 * SBAS son correcciones satelitales (WAAS/EGNOS/MSAS…): no rastrean nada por su
 * cuenta.
 */
enum class Constelacion(val etiqueta: String, val pais: String) {
    GPS("GPS", "Estados Unidos"),
    GLONASS("GLONASS", "Rusia"),
    GALILEO("Galileo", "Europa"),
    BEIDOU("BeiDou", "China"),
    QZSS("QZSS", "Japón"),
    NAVIC("NavIC", "India"),
    SBAS("SBAS", "corrección"),
    OTRA("Otra", "—");

    companion object {
        /** Traduce el tipo de constelación de GnssStatus; todo tipo desconocido es OTRA. */
        fun de(tipo: Int) = when (tipo) {
            // These are the GnssStatus CONSTELLATION_* values. 0 (unknown) and any type added
            // later fall to OTRA.
            1 -> GPS
            2 -> SBAS
            3 -> GLONASS
            4 -> QZSS
            5 -> BEIDOU
            6 -> GALILEO
            7 -> NAVIC
            else -> OTRA
        }
    }
}
