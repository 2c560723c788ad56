package com.talsafen

// Cabecera con su rumbo y, si se conoce, su posición.
data class Cabecera(val id: String, val rumbo: Double, val rumboDerivado: Boolean, val lat: Double?, val lon: Double?)
