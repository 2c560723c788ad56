package com.talsafen

/**
 * Una radioayuda de navegación, leída de assets/radioayudas.tsv.
 *
 * @param tipo "VOR", "DME", "VORTAC", "NDB"...; los NDB empiezan por "NDB".
 * @param frecuenciaKhz frecuencia en kHz; las que no son NDB se muestran en MHz.
 * @param canalDme canal DME cuando lo hay.
 * @param pais país de la radioayuda.
 * @param variacionMag variación magnética en grados; null si no se conoce.
 * @param dmeLat/dmeLon posición del DME si se da aparte, o null.
 */
data class Radioayuda(
    val ident: String,
    val tipo: String,
    val nombre: String,
    val lat: Double,
    val lon: Double,
    val frecuenciaKhz: Int?,
    val canalDme: String?,
    val pais: String,
    val variacionMag: Double?,
    val dmeLat: Double?,
    val dmeLon: Double?,
    val aeropuerto: String?,
) {
    val esNdb: Boolean get() = tipo.startsWith("NDB")

    /** Trae telémetro de distancia (DME). */
    val tieneDme: Boolean
        get() = canalDme != null || tipo.contains("DME") || tipo == "VORTAC"

    /** Frecuencia para mostrar: "113.20 MHz" o "344 kHz". */
    val frecuencia: String?
        get() {
            val khz = frecuenciaKhz ?: return null
            // A zero or negative value counts as no frequency, the same as null.
            if (khz <= 0) return null
            // Non-NDB frequencies are stored in kHz and shown in MHz with two decimals: 113200
            // gives "113.20 MHz", while an NDB at 344 gives "344 kHz".
            return if (esNdb) "$khz kHz" else "%.2f MHz".format(khz / 1000.0)
        }

    /**
     * Without a separate DME position, the station's own position is used.
     */
    val latDme: Double get() = dmeLat ?: lat
    val lonDme: Double get() = dmeLon ?: lon
}
