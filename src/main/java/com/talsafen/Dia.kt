package com.talsafen

/** Datos de un día; los nulls son valores sin dato. */
data class Dia(
    val iso: String,
    val codigo: Int?,
    val maxima: Double?,
    val minima: Double?,
    val lluviaMm: Double?,
    val probLluvia: Int?,
    val vientoMaxKmH: Double?,
    val rafagaMaxKmH: Double?,
)
