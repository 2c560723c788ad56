package com.talsafen

import kotlin.math.atan

/**
 * Posición con datos de vuelo derivados: alabeo, trayectoria y velocidad vertical.
 */
data class Posicion(
    val lat: Double,                 // grados
    val lon: Double,                 // grados
    val alturaM: Double?,            // altura en metros, MSL o elipsoide según alturaEsMsl
    val velKmH: Double,              // velocidad en km/h
    val rumbo: Double?,
    val precisionM: Float,           // precisión de latitud y longitud en metros
    val precisionAlturaM: Float? = null,
    val alturaEsMsl: Boolean = false, // true = MSL, false = elipsoide
    val verticalMs: Double,          // velocidad vertical en m/s
    val giroGradosSeg: Double,       // velocidad de giro en grados por segundo
    val fase: Fase,
    val momento: Long,               // instante de la muestra
    val estimada: Boolean = false,   // true = posición estimada
) {
    /** Alabeo en grados, null por debajo de 40 km/h. */
    val alabeoGrados: Double?
        get() = when {
            velKmH < 40.0 -> null
            else -> {
                val velMs = velKmH / 3.6
                // Coordinated-turn relation: tan(bank) = turn rate in rad/s × speed in m/s ÷ g.
                // Example: 3°/s at 180 km/h (50 m/s) gives tan ≈ 0.267, about 15°.
                val tanAlabeo = Math.toRadians(giroGradosSeg) * velMs / 9.81
                Math.toDegrees(atan(tanAlabeo))
            }
        }

    /** Trayectoria vertical en grados, null por debajo de 40 km/h. */
    val trayectoriaGrados: Double?
        get() = when {
            // Angle is atan of vertical over horizontal speed in m/s, negative when descending.
            // Example: 5 m/s at 180 km/h gives atan(0.1) ≈ 5.7°.
            velKmH < 40.0 -> null
            else -> Math.toDegrees(atan(verticalMs / (velKmH / 3.6)))
        }

    /** Velocidad vertical en pies por minuto, truncada. */
    val verticalPiesMin: Int
        get() = (verticalMs * 196.85).toInt()
}
