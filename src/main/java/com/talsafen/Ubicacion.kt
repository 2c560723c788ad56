package com.talsafen

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle

/**
 * Fuente de posición: el proveedor GPS, un fix por segundo. Traduce
 * cada [Location] de Android a una [Posicion] con la altura suavizada
 * ([suavizarAltura]), el ritmo vertical, el ritmo de giro y la fase.
 */
class Ubicacion(private val contexto: Context) : LocationListener {

    var alCambiar: ((Posicion) -> Unit)? = null
    private var escuchando = false
    private var alturaSuave: Double? = null
    private var alturaMomento = 0L
    private val historial = ArrayDeque<Pair<Long, Double>>()
    private val rumbos = ArrayDeque<Pair<Long, Double>>()

    fun encender() {
        // The guard prevents registering this listener twice with the LocationManager.
        if (escuchando) return
        val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Minimum distance 0 means fixes keep arriving even when stationary.
        gestor.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
        escuchando = true
    }

    fun apagar() {
        if (!escuchando) return
        val gestor = contexto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        gestor.removeUpdates(this)
        escuchando = false
    }

    /**
     * Filtro exponencial por tiempo real: constante de 5 s, con el
     * intervalo acotado a 30 s; un salto de más de 150 m se acepta de
     * golpe.
     */
    private fun suavizarAltura(cruda: Double?, momento: Long): Double? {
        // Losing altitude resets the filter, so the next reading is taken as is.
        if (cruda == null) { alturaSuave = null; return null }
        val anterior = alturaSuave
        if (anterior == null) { alturaSuave = cruda; alturaMomento = momento; return cruda }
        // An out-of-order fix gives dt 0, so alfa is 0 and the value holds. With dt 1 s, alfa = 1
        // − e^−0.2 ≈ 0.18.
        val dt = ((momento - alturaMomento) / 1000.0).coerceIn(0.0, 30.0)
        alturaMomento = momento
        val alfa = 1 - Math.exp(-dt / 5.0)
        val valor = if (Math.abs(cruda - anterior) > 150) cruda
                    else anterior + alfa * (cruda - anterior)
        alturaSuave = valor
        return valor
    }

    override fun onLocationChanged(l: Location) {
        // MSL altitude is only available from API 34.
        val alturaEsMsl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            l.hasMslAltitude()
        val alturaCruda = when {
            alturaEsMsl -> l.mslAltitudeMeters
            l.hasAltitude() -> l.altitude
            else -> null
        }
        val altura = suavizarAltura(alturaCruda, l.time)
        // Speed arrives in m/s: 250 m/s × 3.6 = 900 km/h.
        val velocidad = if (l.hasSpeed()) l.speed * 3.6 else 0.0
        // Below 1 m/s the bearing is treated as unknown.
        val rumbo = if (l.hasBearing() && l.speed > 1f) l.bearing.toDouble() else null

        // Ritmo vertical: alturas crudas de los últimos 20 s; hace falta
        // un mínimo de 4 muestras y 6 s de ventana.
        if (alturaCruda != null) historial.addLast(l.time to alturaCruda)
        // Pruning is by time, so a gap in fixes can empty the window.
        while (historial.isNotEmpty() && l.time - historial.first().first > 20_000L) {
            historial.removeFirst()
        }
        var vertical = 0.0
        if (alturaCruda != null && historial.size >= 4) {
            val (t0, a0) = historial.first()
            val dt = (l.time - t0) / 1000.0
            // Uses raw altitudes, not the smoothed ones: +300 m over 20 s gives 15 m/s.
            if (dt >= 6.0) vertical = (alturaCruda - a0) / dt
        }

        // Ritmo de giro: rumbos de los últimos 6 s, con la diferencia
        // llevada al intervalo ±180°.
        if (rumbo != null) rumbos.addLast(l.time to rumbo)
        while (rumbos.isNotEmpty() && l.time - rumbos.first().first > 6_000L) {
            rumbos.removeFirst()
        }
        var giro = 0.0
        if (rumbo != null && rumbos.size > 1) {
            val (t0, r0) = rumbos.first()
            val dt = (l.time - t0) / 1000.0
            // Wrap example: from 350° to 10°, (10 − 350 + 540) % 360 − 180 = 20°, not −340°.
            if (dt > 0.5) giro = ((rumbo - r0 + 540) % 360 - 180) / dt
        }

        alCambiar?.invoke(
            Posicion(
                l.latitude, l.longitude, altura, velocidad, rumbo,
                l.accuracy, if (l.hasVerticalAccuracy()) l.verticalAccuracyMeters else null,
                alturaEsMsl, vertical, giro,
                Fase.de(altura, velocidad, vertical),
                l.time,
            )
        )
    }

    @Deprecated("Obligatorio en Android 9, ignorado desde Android 11")
    override fun onStatusChanged(proveedor: String?, estado: Int, extras: Bundle?) {}
    override fun onProviderEnabled(proveedor: String) {}
    override fun onProviderDisabled(proveedor: String) {}
}
