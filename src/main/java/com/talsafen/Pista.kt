package com.talsafen

/** Una pista: sus dos cabeceras, su largo y su superficie. */
data class Pista(
    val aeropuerto: String,
    val a: Cabecera,
    val b: Cabecera,
    val largoFt: Int,
    val superficie: String?,
) {
    /**
     * 1 ft = 0.3048 m, truncated, so 10000 ft gives 3048 m.
     */
    val largoM: Int get() = (largoFt * 0.3048).toInt()
    val nombre: String get() = "${a.id}/${b.id}"
}
