package com.talsafen

import android.content.Context

/**
 * Textos sueltos desde código, no desde la interfaz: recursos de cadena
 * resueltos con el contexto de la aplicación.
 */
object Textos {

    @Volatile
    private var app: Context? = null

    /** Llamar al arrancar; solo la primera llamada guarda el contexto. */
    fun iniciar(contexto: Context) {
        // Holding the application context avoids keeping an Activity alive; later calls are
        // ignored.
        if (app == null) app = contexto.applicationContext
    }

    /** ¿El idioma del dispositivo es el castellano? */
    val enCastellano: Boolean
        get() = app?.resources?.configuration?.locales?.let {
            // Falls back to Spanish when there is no context or no locale.
            it.size() > 0 && it[0].language == "es"
        } ?: true

    fun de(id: Int, vararg args: Any): String {
        // Returns a visible placeholder instead of throwing if iniciar was never called.
        val c = app ?: return "‹texto sin contexto›"
        return if (args.isEmpty()) c.getString(id) else c.getString(id, *args)
    }
}
