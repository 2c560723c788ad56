package com.talsafen

/**
 * Un tramo: coordenadas enteras de sus puntos y su caja envolvente.
 */
class Tramo(
    val lon: IntArray,
    val lat: IntArray,
    val minLon: Int,
    val minLat: Int,
    val maxLon: Int,
    val maxLat: Int,
) {
    /** Lado mayor de la caja envolvente. */
    val tamano = maxOf(maxLon - minLon, maxLat - minLat)
}
