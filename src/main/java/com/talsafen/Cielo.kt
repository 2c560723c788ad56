package com.talsafen

/** Cielo que ve el receptor en un instante: todos los satélites que el chip ha rastreado, estén o no
 *  dentro del fix. */
data class Cielo(val satelites: List<Satelite>, val momento: Long) {

    val aLaVista: Int get() = satelites.size
    val enUso: Int get() = satelites.count { it.usado }
    /**
     * Yields 0f when the list is empty.
     */
    val masAlto: Float get() = satelites.maxOfOrNull { it.elevacion } ?: 0f
    val porConstelacion: Map<Constelacion, Int> get() = satelites.groupingBy { it.constelacion }.eachCount()

    /** Frase humana de por qué vale o no vale el GPS. */
    fun diagnostico(hayPosicion: Boolean): String = when {
        satelites.isEmpty() -> Textos.de(R.string.sat_ninguno)
        // Branch order matters: each case assumes the earlier ones failed. Here nothing is in use
        // and the highest satellite is under 15°.
        enUso == 0 && masAlto < 15f -> Textos.de(R.string.sat_bajos, aLaVista)
        enUso == 0 -> Textos.de(R.string.sat_debiles, aLaVista)
        enUso < 4 -> Textos.de(R.string.sat_pocos, enUso)
        !hayPosicion -> Textos.de(R.string.sat_casi, enUso)
        else -> Textos.de(R.string.sat_bien, enUso, aLaVista)
    }
}
