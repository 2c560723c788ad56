package com.talsafen

/** Clima en la posición actual, con las horas y los días que vienen. */
data class ClimaAqui(
    val temperaturaC: Double?,
    val sensacionC: Double?,
    val humedad: Int?,
    val codigo: Int?,
    val esDeDia: Boolean,
    val nubes: Int?,
    val presionHPa: Double?,
    val vientoKmH: Double?,
    val vientoDe: Double?,
    val rafagaKmH: Double?,
    val amanece: String?,
    val anochece: String?,
    val maxima: Double?,
    val minima: Double?,
    val momento: Long,
    val emitidoUtc: String? = null,
    val horas: List<Hora> = emptyList(),
    val dias: List<Dia> = emptyList(),
)
