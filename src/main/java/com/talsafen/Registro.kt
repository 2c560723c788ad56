package com.talsafen

import android.content.Context
import android.os.Build
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Registro local de diagnóstico: un diario de texto en memoria + disco con lo
 * que le pasó a la app (arranque, borrado, avisos de los componentes).
 */
object Registro {

    private const val MAX_LINEAS = 400
    private const val ARCHIVO = "registro.txt"

    private val lineas = ArrayDeque<String>()
    private var archivo: File? = null
    private val formatoHora = DateTimeFormatter.ofPattern("HH:mm:ss")

    /** Acceso al contexto para usar [filesDir]. Llamá una vez desde la app. */
    fun iniciar(contexto: Context) {
        // Only the first call sets the file and loads the history; later calls return here, so the
        // start marker is written once per process.
        if (archivo != null) return
        archivo = File(contexto.filesDir, ARCHIVO)
        // Cargar el registro anterior, para ver qué pasó antes de cerrar.
        archivo?.takeIf { it.exists() }?.let { f ->
            runCatching {
                // Read errors are swallowed and only the last 400 lines are kept in memory.
                // The loaded lines go ahead of entries noted before this call, oldest first.
                val previas = f.readLines().takeLast(MAX_LINEAS)
                synchronized(lineas) {
                    lineas.addAll(0, previas)
                    while (lineas.size > MAX_LINEAS) lineas.removeFirst()
                }
            }
        }
        anotar("app", "───── arranque ─────")
    }

    /** Anota una entrada con hora y origen. Nunca falla: el registro no debe romper la app. */
    fun anotar(etiqueta: String, mensaje: String) {
        runCatching {
            val linea = "${LocalDateTime.now().format(formatoHora)}  [$etiqueta] $mensaje"
            // The same lock guards texto, cantidad and limpiar. The file write below runs outside
            // it, under its own lock, so a trim never rewrites the file from a stale read.
            synchronized(lineas) {
                lineas.addLast(linea)
                while (lineas.size > MAX_LINEAS) lineas.removeFirst()
            }
            // Until iniciar sets the file, entries go only to memory.
            synchronized(this) {
                archivo?.appendText(linea + "\n")
                recortarArchivoSiCrecio()
            }
        }
    }

    /** Si el archivo pasa de unos 200 KB, se queda solo con las últimas líneas. */
    private fun recortarArchivoSiCrecio() {
        val f = archivo ?: return
        runCatching {
            // The file is trimmed back to 400 lines once it passes 200,000 bytes, so it can grow
            // past that between writes.
            if (f.length() > 200_000L) {
                val ultimas = f.readLines().takeLast(MAX_LINEAS)
                f.writeText(ultimas.joinToString("\n") + "\n")
            }
        }
    }

    /** Todo el contenido actual, más reciente al final. */
    fun texto(): String = synchronized(lineas) { lineas.joinToString("\n") }

    fun cantidad(): Int = synchronized(lineas) { lineas.size }

    /** Borra el registro (memoria y disco). */
    fun limpiar() {
        synchronized(lineas) { lineas.clear() }
        runCatching { synchronized(this) { archivo?.writeText("") } }
        // After a clear, the log holds just this marker line.
        anotar("app", "───── registro borrado ─────")
    }

    /** Encabezado con datos del equipo, para pegar arriba del archivo a compartir. */
    fun encabezado(): String = buildString {
        appendLine("Modo Avión · registro de diagnóstico")
        appendLine("versión ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        appendLine("Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLine("base: ${if (Aeropuertos.cargado) Aeropuertos.resumen() else "sin cargar"}")
        appendLine("generado ${LocalDateTime.now()}")
        appendLine("─".repeat(46))
    }
}
