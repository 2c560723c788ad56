/*
 * Holds one hour's forecast readings, any of them possibly null, and derives a short clock label
 * from its timestamp.
 */
package com.talsafen

data class Hora(
    val iso: String,            // formato "yyyy-MM-dd'T'HH:mm"
    val temperaturaC: Double?,
    val probLluvia: Int?,
    val lluviaMm: Double?,
    val codigo: Int?,
    val esDeDia: Boolean,
    val vientoKmH: Double?,
    val rafagaKmH: Double?,
) {
    /**
     * Positions 11 to 15 are the HH:mm part; a string shorter than 16 characters is returned
     * whole.
     */
    val hhmm: String get() = if (iso.length >= 16) iso.substring(11, 16) else iso
}
