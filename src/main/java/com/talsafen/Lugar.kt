package com.talsafen

/** Un lugar poblado, tal como viene del TSV. */
data class Lugar(
    val nombre: String,
    val lat: Double,
    val lon: Double,
    val pais: String,
    val poblacion: Long
)
