package com.talsafen

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Aceleracion que siente el cuerpo, en g: 1 g es la quieta habitual.
 * Se suaviza y se guarda el maximo y el minimo de una ventana reciente.
 */
class Fuerzas(contexto: Context) : SensorEventListener {

    /** Carga de un instante: el grado suavizado y la escala dentro de la ventana. */
    data class Carga(
        val g: Double,
        val maximo: Double,     // mas clavado de los ultimos segundos
        val minimo: Double,     // mas zamarreado/liviano
        val pico: Double = 1.0, // la carga mas fuerte vivida en TODA la sesion
    ) {
        val enPalabras: String get() = Textos.de(
            when {
                // Thresholds apply to the spread between the window's max and min, not to the
                // current g; a spread of 0.1 g reads as g_apenas.
                maximo - minimo < 0.06 -> R.string.g_quieto
                maximo - minimo < 0.18 -> R.string.g_apenas
                maximo - minimo < 0.4 -> R.string.g_liviana
                maximo - minimo < 0.8 -> R.string.g_moderada
                else -> R.string.g_fuerte
            }
        )
    }

    private val gestor = contexto.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor: Sensor? = gestor?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /** Si el equipo tiene acelerometro (casi todos). */
    val disponible: Boolean get() = sensor != null

    /**
     * Each sample moves the average 12% toward the new reading; from 1.0, a reading of 2.0 gives
     * 1.12.
     */
    private val SUAVIZADO = 0.12   // promedio movil para que no baile
    private var suave = 1.0
    private var arrancado = false

    /** Ventana de [min, max] en los ultimos [VENTANA_MS]. */
    private val VENTANA_MS = 30_000L
    private val historia = ArrayDeque<Pair<Long, Double>>(256)
    /** La carga mas fuerte (si aplasta) de toda la sesion, en g. */
    @Volatile
    var picoDeLaSesion = 1.0
        private set

    var alCambiar: ((Carga) -> Unit)? = null

    fun encender() {
        sensor?.let { gestor?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun apagar() {
        gestor?.unregisterListener(this)
    }

    override fun onSensorChanged(evento: SensorEvent) {
        // Magnitude of the acceleration vector over standard gravity, so a phone at rest reads
        // about 1.0 in any orientation.
        val g = sqrt(
            evento.values[0].toDouble().let { it * it } +
            evento.values[1].toDouble().let { it * it } +
            evento.values[2].toDouble().let { it * it }
        ) / SensorManager.GRAVITY_EARTH
        // The first sample seeds both the average and the session peak, so neither has to climb up
        // from 1.0.
        suave = if (!arrancado) { arrancado = true; picoDeLaSesion = g; g }
        else suave + SUAVIZADO * (g - suave)
        if (suave > picoDeLaSesion) picoDeLaSesion = suave

        // Sensor timestamps are nanoseconds; the window works in milliseconds.
        val ahora = evento.timestamp / 1_000_000L
        val (mx, mn) = synchronized(historia) {
            historia.addLast(ahora to suave)
            // The entry just added has age zero and is never pruned, so maxOf and minOf always see
            // at least one value.
            while (historia.isNotEmpty() && ahora - historia.first().first > VENTANA_MS) {
                historia.removeFirst()
            }
            historia.maxOf { it.second } to historia.minOf { it.second }
        }
        alCambiar?.invoke(Carga(suave, mx, mn, picoDeLaSesion))
    }

    override fun onAccuracyChanged(sensor: Sensor?, precision: Int) {}
}
