package com.talsafen

import android.hardware.GeomagneticField
import kotlin.math.roundToInt

/**
 * Corrección norte-magnético → norte-verdadero, usando el modelo del campo
 * magnético terrestre de [GeomagneticField].
 */
object Magnetico {

    /**
     * Declinación en grados: lo que hay que SUMAR a un rumbo magnético para
     * pasarlo a verdadero. Positiva al este, negativa al oeste.
     */
    fun declinacion(lat: Double, lon: Double, alturaM: Double?, momento: Long): Float =
        GeomagneticField(
            lat.toFloat(),
            lon.toFloat(),
            (alturaM ?: 0.0).toFloat(),
            momento
        ).declination

    /** Rumbo magnético (°) a partir del verdadero y una declinación. */
    fun magnetico(rumboVerdadero: Double, declinacion: Float): Double =
        (rumboVerdadero - declinacion + 360.0) % 360.0

    /** Declinación escrita para humanos, p. ej. "10° O". */
    fun enPalabras(declinacion: Float): String {
        // Rounds after taking abs, so -0.4 becomes "0° O" and 0 gives "0° E".
        val grados = Math.abs(declinacion).roundToInt()
        // Positive means east, matching GeomagneticField's sign convention.
        val lado = if (declinacion >= 0) "E" else "O"
        return "${grados}° $lado"
    }
}
