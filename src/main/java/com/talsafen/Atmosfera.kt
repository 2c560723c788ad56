package com.talsafen

import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Modelo de atmósfera estándar ISA: troposfera con gradiente térmico
 * constante y estratosfera inferior isoterma por sobre la tropopausa.
 */
object Atmosfera {

    /** Estado medio de la atmósfera a una altura dada. */
    data class Estado(
        val alturaM: Double,
        val temperaturaC: Double,
        val presionHPa: Double,
        val densidad: Double,         // kg/m3
        val sonidoKmH: Double,        // velocidad del sonido local
        val nivelVuelo: Int,          // FL (hectopie): 9700 ft -> 97
        val enEstratosfera: Boolean,
    ) {
        /** Número de Mach a una velocidad indicada (km/h) desde el suelo. */
        fun machDesdeSuelo(velKmH: Double): Double = velKmH / sonidoKmH
    }

    /** Altura (m, acotada a -500..20000) -> estado ISA. */
    fun de(alturaM: Double): Estado {
        // Out-of-range heights return the boundary state, and alturaM reports the clamped value.
        val h = alturaM.coerceIn(-500.0, 20_000.0)
        val t: Double
        val p: Double
        if (h <= TROPOPAUSA_M) {
            t = T0_K - GRADIENTE_K_M * h
            p = P0_HPA * (t / T0_K).pow(G / (R_AIRE * GRADIENTE_K_M))
        } else {
            // Recomputed from the tropospheric formula so pressure is continuous at 11000 m, where
            // 216.65 K gives about 226.3 hPa.
            val pTrop = P0_HPA * (T_TROPOPAUSA_K / T0_K).pow(G / (R_AIRE * GRADIENTE_K_M))
            t = T_TROPOPAUSA_K
            // The isothermal layer decays exponentially with scale height R·T/g, about 6342 m at
            // 216.65 K.
            p = pTrop * exp(-G * (h - TROPOPAUSA_M) / (R_AIRE * t))
        }
        // The factor 100 converts hPa to Pa; at sea level this gives about 1.225 kg/m3.
        val rho = p * 100.0 / (R_AIRE * t)            // P / (R·T)
        // The factor 3.6 converts m/s to km/h; 288.15 K gives about 1225 km/h.
        val a = sqrt(GAMMA * R_AIRE * t) * 3.6        // velocidad del sonido, km/h
        val fl = (h * PIES_POR_METRO / 100.0).roundToInt()
        return Estado(
            alturaM = h,
            temperaturaC = t - 273.15,
            presionHPa = p,
            densidad = rho,
            sonidoKmH = a,
            nivelVuelo = fl,
            enEstratosfera = h > TROPOPAUSA_M,
        )
    }

    /** Etiqueta de nivel de vuelo para mostrar: 12000 ft -> "FL120"; null por debajo de FL100. */
    fun etiquetaNivel(nivel: Int): String? =
        nivel.takeIf { it >= 100 }?.let { "FL${it.toString().padStart(3, '0')}" }

    val ADVERTENCIA_NIVEL: String
        get() = Textos.de(R.string.atm_advertencia_nivel)

    private const val G = 9.80665
    private const val R_AIRE = 287.05287
    private const val GAMMA = 1.4
    private const val GRADIENTE_K_M = 0.0065
    private const val T0_K = 288.15
    private const val P0_HPA = 1013.25
    private const val TROPOPAUSA_M = 11_000.0
    private const val T_TROPOPAUSA_K = 216.65
    const val PIES_POR_METRO = 3.28084
}
