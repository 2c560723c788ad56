package com.talsafen

/**
 * Un lugar junto con su distancia (km) y rumbo inicial desde el punto
 * consultado.
 */
data class LugarCerca(val lugar: Lugar, val distanciaKm: Double, val rumbo: Double)
