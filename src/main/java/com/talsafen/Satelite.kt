package com.talsafen

/** Un satélite visible en una lectura. */
data class Satelite(
    val constelacion: Constelacion,
    val id: Int,
    /** Dirección sobre el horizonte, en grados. */
    val azimut: Float,
    /** Altura sobre el horizonte, en grados. */
    val elevacion: Float,
    /** Intensidad de la señal, en dB-Hz. Más es mejor. */
    val senal: Float,
    /** Si entra en la cuenta de la posición actual. */
    val usado: Boolean
)
