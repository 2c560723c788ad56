package com.talsafen

/** Un aeropuerto, con su huso. */
data class Aeropuerto(
    val icao: String,
    val iata: String,
    val nombre: String,
    val lat: Double,
    val lon: Double,
    val elevacionFt: Int?,
    val pais: String,
    val ciudad: String?,
    val huso: String
) {
    /** “IATA · ciudad”, o el país si no hay ciudad. */
    val etiqueta: String
        get() = iata + " · " + (ciudad ?: pais)
}
