/*
 * Turns each GNSS status report into a Cielo of Satelite entries and passes it to alCambiar.
 * encender registers the callback on the main looper, and apagar unregisters it, with registrado
 * making repeated calls do nothing. A refused registration or a stopped engine sends an empty sky.
 */
package com.talsafen

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * El cielo: qué satélites ve el móvil y con qué fuerza.
 *
 * Si no se puede registrar la escucha, se avisa con un cielo vacío.
 */
class Satelites(private val contexto: Context) {

    /** Se llama con cada lectura del cielo. */
    var alCambiar: ((Cielo) -> Unit)? = null

    /**
     * Set from registerGnssStatusCallback's result, so a refused registration leaves it false and
     * a later encender tries again.
     */
    private var registrado = false

    private val callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(estado: GnssStatus) {
            val visibles = (0 until estado.satelliteCount).map { i ->
                Satelite(
                    constelacion = Constelacion.de(estado.getConstellationType(i)),
                    id = estado.getSvid(i),
                    azimut = estado.getAzimuthDegrees(i),
                    elevacion = estado.getElevationDegrees(i),
                    senal = estado.getCn0DbHz(i),
                    usado = estado.usedInFix(i)
                )
            }
            // Stamped with the current wall-clock time, unlike the empty sky sent on a refused
            // registration, which carries 0.
            alCambiar?.invoke(Cielo(visibles, System.currentTimeMillis()))
        }

        override fun onStopped() {
            alCambiar?.invoke(Cielo(emptyList(), System.currentTimeMillis()))
        }
    }

    fun encender() {
        if (registrado) return
        val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        registrado = gestor.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        if (!registrado) alCambiar?.invoke(Cielo(emptyList(), 0L))
    }

    fun apagar() {
        if (!registrado) return
        val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gestor.unregisterGnssStatusCallback(callback)
        registrado = false
    }
}
