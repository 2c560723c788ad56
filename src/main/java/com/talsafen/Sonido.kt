package com.talsafen

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Timbres al encender y al estar listo. Se sintetizan al vuelo
 * —un barrido ascendente y una campanilla breve— y se reproducen como
 * sonido de asistencia, con volumen propio bajo. Silenciable con
 * [cambiar]; solo suena con el timbre del teléfono en modo normal.
 */
object Sonido {

    private const val PREFS = "talsafen"
    private const val CLAVE = "sonido_arranque"
    private const val TASA = 44100
    private const val VOLUMEN = 0.18 // fracción del máximo

    /**
     * Sound is on until the user turns it off.
     */
    fun encendido(contexto: Context): Boolean =
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLAVE, true)

    fun cambiar(contexto: Context, valor: Boolean) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(CLAVE, valor).apply()
        Registro.anotar("sonido", if (valor) "encendido" else "apagado")
    }

    private fun puedeSonar(contexto: Context): Boolean {
        val m = contexto.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return false
        // Silent and vibrate modes both suppress the sound.
        return m.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    /** Barrido ascendente y suave. */
    fun arranque(contexto: Context) =
        reproducir(contexto, sintetizar(1.6, 180.0, 300.0))

    /** Campanilla breve. */
    fun listo(contexto: Context) =
        reproducir(contexto, sintetizar(0.5, 440.0, 660.0, 0.02, 0.28))

    private fun sintetizar(
        segundos: Double, desde: Double, hasta: Double,
        ataque: Double = 0.09, caida: Double = 0.4,
    ): ShortArray {
        // Sample count is the duration times the rate, truncated: 1.6 s at 44,100 Hz gives 70,560
        // samples.
        val n = (TASA * segundos).toInt()
        val muestras = ShortArray(n)
        var fase = 0.0
        var faseQuinta = 0.0
        for (i in 0 until n) {
            val t = i / TASA.toDouble()
            val progreso = t / segundos
            // Frecuencia lineal del tramo, más un parcial a la quinta
            // (×1,5) para dar brillo sin volverse estridente.
            val frecuencia = desde + (hasta - desde) * progreso
            // Phase is accumulated per sample at the current frequency, so the waveform stays
            // continuous while the frequency sweeps.
            fase += frecuencia * (2 * PI) / TASA
            faseQuinta += frecuencia * 1.5 * (2 * PI) / TASA
            // Envolvente de coseno al entrar y al salir.
            val envolvente = when {
                t < ataque -> 0.5 * (1 - cos(PI * t / ataque))
                t > segundos - caida -> 0.5 * (1 - cos(PI * (segundos - t) / caida))
                else -> 1.0
            }
            // Dividing by 1.33 keeps the sum of the two partials within ±1, so scaling to Short
            // cannot overflow.
            val valor = (sin(fase) + sin(faseQuinta) * 0.33) / 1.33
            // Peak amplitude is 0.18 × 32767 ≈ 5898.
            muestras[i] = (valor * envolvente * VOLUMEN * Short.MAX_VALUE).toInt().toShort()
        }
        return muestras
    }

    private fun reproducir(contexto: Context, muestras: ShortArray) {
        // Both checks run on every play, so a toggle or a ringer change applies to the next sound.
        if (!encendido(contexto) || !puedeSonar(contexto)) return
        try {
            // Static mode needs the whole clip in one buffer: 16-bit mono is 2 bytes per sample.
            val pista = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(TASA)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(muestras.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            // In static mode the data must be written before play().
            pista.write(muestras, 0, muestras.size)
            // Se libera sola al llegar al final.
            pista.setNotificationMarkerPosition(muestras.size)
            pista.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                // The marker sits at the last frame, so the track is released once the clip ends
                // and nothing else keeps it.
                override fun onMarkerReached(t: AudioTrack?) { try { t?.release() } catch (_: Exception) {} }
                override fun onPeriodicNotification(t: AudioTrack?) {}
            })
            pista.play()
        } catch (e: Exception) {
            Registro.anotar("sonido", "no se pudo reproducir: ${e.javaClass.simpleName} ${e.message}")
        }
    }
}
