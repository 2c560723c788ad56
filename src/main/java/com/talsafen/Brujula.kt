package com.talsafen

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

// Brujula: sensor de orientación del teléfono (rumbo manual). Usa el rotation vector
// (sensor de rotación) en vez de combinar acelerómetro+magnético a mano.
//
// Convención de orientación: positivo = horario desde el norte (norte=0, este=90, sur=180, oeste=270).
// `grados` es el rumbo del CELULAR.
// `rumboCamara` es ADEMÁS el rumbo hacia donde apunta el LENTE.
//   - Diferencia con `grados`: si el celular está inclinado, el rumbo del celular ya no dice
//     hacia dónde apunta la cámara; este sí.
//   - Si el celular está horizontal con la pantalla hacia arriba: la dirección de la cámara es `-Z`.
class Brujula(contexto: Context) : SensorEventListener {

    data class Lectura(
        val grados: Double,
        val confiable: Boolean,
        val elevacionCamara: Double,   // grados; positivo = hacia arriba del horizonte
        val rumboCamara: Double,       // grados; 0=norte, 90=este
    )

    private val gestor = contexto.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val rotacion = gestor?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    // Suavizado: vectorizamos el rumbo (seno/coseno) para no tener el quiebre de 359°→0°
    // y promediarlo por componentes nos da una media circular automática.
    private var sx = 0.0
    private var sy = 0.0
    private var arrancado = false
    private val SUAVIZADO = 0.15  // 0..1; más chico = más suave y más lento

    private var precisionOk = true

    // Buffers para reusar entre lecturas (matriz de rotación y orientación) sin allocar por evento.
    private val matriz = FloatArray(9)
    private val angulos = FloatArray(3)  // [azimut, pitch, roll] en radianes

    var alCambiar: ((Lectura) -> Unit)? = null

    val disponible get() = rotacion != null

    fun encender() {
        rotacion?.let { gestor?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun apagar() {
        gestor?.unregisterListener(this)
    }

    override fun onSensorChanged(evento: SensorEvent) {
        // Only rotation-vector events are used; events from any other sensor are ignored.
        if (evento.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return

        // El rotation vector nos da la matriz de rotación (dispositivo → tierra).
        SensorManager.getRotationMatrixFromVector(matriz, evento.values)
        SensorManager.getOrientation(matriz, angulos)

        // El azimut sale en radianes, relativo al norte MAGNÉTICO, eje Y hacia Norte.
        val azimut = angulos[0].toDouble()
        // Only the direction of (sx, sy) is used, so averaging cos/sin avoids the jump at 359°→0°.
        // For example, 350° and 10° average to 0°, not 180°.
        val coseno = cos(azimut); val seno = sin(azimut)
        // The first reading seeds the filter so it does not creep up from (0, 0). The flag is
        // never reset, so after apagar/encender smoothing resumes from the last value.
        if (!arrancado) { sx = coseno; sy = seno; arrancado = true } else {
            // Exponential smoothing with SUAVIZADO 0.15. From north (1, 0), one east reading (0,
            // 1) gives (0.85, 0.15), which is about 10°.
            sx += SUAVIZADO * (coseno - sx); sy += SUAVIZADO * (seno - sy)
        }

        // atan2 returns -180..180, so -90 becomes 270. If opposite readings cancel to (0, 0),
        // atan2 gives 0, which is north.
        val grados = (Math.toDegrees(atan2(sy, sx)) + 360.0) % 360.0

        // Elevación y rumbo de la cámara (donde apunta el LENTE, no el celular).
        // Eje del lente = -Z del celular.
        //
        // Componentes del eje del lente en coordenadas de la tierra:
        //   x_tierra = -R[2]   (Este)
        //   y_tierra = -R[5]   (Norte)
        //   z_tierra = -R[8]   (Arriba)
        //
        //   • Elevación = asin(z_tierra): da el ángulo sobre el horizonte.
        //   • Rumbo de la cámara = atan2(x_tierra, y_tierra): hacia donde mira el eje horizontal del lente.
        val lenteX = -matriz[2].toDouble()
        val lenteY = -matriz[5].toDouble()
        val lenteZ = -matriz[8].toDouble()
        // Float rounding can push |lenteZ| just past 1, and asin would then return NaN.
        val elevacionRad = asin(lenteZ.coerceIn(-1.0, 1.0))
        val elevacionGrados = Math.toDegrees(elevacionRad)
        // The argument order (east, north) gives clockwise degrees from north. Pointing straight
        // up or down leaves both near 0, so this value jumps around.
        val rumboCamara = (Math.toDegrees(atan2(lenteX, lenteY)) + 360.0) % 360.0

        // Only grados is smoothed. Elevation and rumboCamara are raw for each event.
        alCambiar?.invoke(Lectura(grados, precisionOk, elevacionGrados, rumboCamara))
    }

    override fun onAccuracyChanged(sensor: Sensor?, precision: Int) {
        // Precisión media o alta se considera confiable.
        precisionOk = precision >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    }
}
