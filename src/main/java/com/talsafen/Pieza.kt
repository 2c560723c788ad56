package com.talsafen

// una pieza del plano: sus puntos y la caja que los contiene
class Pieza(
    val tipo: Int,
    val cerrado: Boolean,
    val ref: String,
    val lon: IntArray,
    val lat: IntArray,
    val minLon: Int,
    val minLat: Int,
    val maxLon: Int,
    val maxLat: Int,
)
