package com.talsafen

import kotlin.math.abs

/**
 * Fase de vuelo inferida de la telemetría: se deduce de altura + velocidad + tendencia.
 */
enum class Fase(val etiquetaId: Int) {
    SIN_SENAL(R.string.fase_sin_senal),
    EN_TIERRA(R.string.fase_en_tierra),
    ASCENSO(R.string.fase_ascenso),
    CRUCERO(R.string.fase_crucero),
    DESCENSO(R.string.fase_descenso),
    EN_VUELO(R.string.fase_en_vuelo);

    /** En el idioma del proceso: se pide fresca, no un campo cocido al crear la instancia. */
    val etiqueta: String get() = Textos.de(etiquetaId)

    companion object {
        // The first true branch wins. Between ±1.5 m/s vertical, above 7,000 m means CRUCERO, and
        // anything else at altitude is EN_VUELO.
        fun de(alturaM: Double?, velKmH: Double, verticalMs: Double): Fase = when {
            // sin altura no hay fase
            alturaM == null -> SIN_SENAL
            // en tierra: lento y bajo, o lento, casi al ras y sin subir ni bajar
            velKmH < 250 && alturaM < 6_000 -> EN_TIERRA
            // Example: 300 km/h at 800 m with a vertical speed of 0.5 m/s gives EN_TIERRA.
            velKmH < 350 && alturaM < 1_000 && abs(verticalMs) < 1.5 -> EN_TIERRA
            verticalMs > 1.5 -> ASCENSO
            verticalMs < -1.5 -> DESCENSO
            alturaM > 7_000 -> CRUCERO
            else -> EN_VUELO
        }
    }
}
