package com.talsafen

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Sistema de unidades en uso: métrico por defecto, aeronáutico opcional.
 * El resto de la app lo consulta a través de este objeto: la altura
 * llega en metros y se convierte aquí, la velocidad se pide en km/h y
 * se entrega en nudos si hace falta.
 */
object Unidades {
    /**
     * Stays at the JVM default until cargar reads the device's first locale.
     */
    private var idioma: Locale = Locale.getDefault()

    /** Miles con el separador del idioma del dispositivo. */
    fun miles(n: Int): String = "%,d".format(idioma, n)

    /** Formato con el idioma del dispositivo. */
    fun num(formato: String, vararg args: Any?): String =
        String.format(idioma, formato, *args)

    // ------------------------------------------------------------------
    // Alternancia
    // ------------------------------------------------------------------

    private const val ARCHIVO = "talsafen"
    private const val CLAVE = "unidades_aeronauticas"

    /**
     * Compose state, so screens recompose on toggle; it is only changed through alternar or
     * cargar.
     */
    var aeronauticas by mutableStateOf(false)
        private set

    fun cargar(contexto: Context) {
        aeronauticas = contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .getBoolean(CLAVE, false)
        idioma = contexto.resources.configuration.locales[0]
    }

    fun alternar(contexto: Context) {
        // The new value is shown at once; apply() persists it asynchronously.
        aeronauticas = !aeronauticas
        contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .edit().putBoolean(CLAVE, aeronauticas).apply()
        Registro.anotar("unidades", if (aeronauticas) "pies y nudos" else "metros y km/h")
    }

    val etiqueta: String
        get() = if (aeronauticas) "pies · nudos" else "metros · km/h"

    val rotuloAltura: String
        get() = if (aeronauticas) "pies" else "metros"

    /** Convierte la altura base (metros) al sistema en uso. */
    fun altura(metros: Double?): Int? =
        metros?.let { if (aeronauticas) (it * Atmosfera.PIES_POR_METRO).roundToInt() else it.roundToInt() }

    /** Paso de altura: 200 m / 500 pies. */
    val pasoAltura: Int
        get() = if (aeronauticas) 500 else 200

    val rotuloVelocidad: String
        get() = if (aeronauticas) "nudos" else "km/h"

    /** La velocidad llega en km/h; acá se entrega en el sistema en uso. */
    fun velocidad(kmh: Double): Int =
        if (aeronauticas) (kmh / 1.852).roundToInt() else kmh.roundToInt()

    /** Paso de velocidad: 20 km/h / 10 nudos. */
    val pasoVelocidad: Int
        get() = if (aeronauticas) 10 else 20
}
