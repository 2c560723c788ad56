/*
 * Holds a located feature with Spanish and English names, plus class and optional height.
 */
package com.talsafen

data class Accidente(
    val nombreEs: String,
    val nombreEn: String,
    val lat: Double,
    val lon: Double,
    val clase: String,
    val alturaM: Int?
) {
    /**
     * Evaluated on every read, so it follows later changes to Textos.enCastellano.
     */
    val nombre: String get() = if (Textos.enCastellano) nombreEs else nombreEn
}
