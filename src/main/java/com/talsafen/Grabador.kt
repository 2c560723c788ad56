package com.talsafen

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Grabador del RECORRIDO real: una línea por posición a un CSV por sesión,
//  en la carpeta privada de la app. Cada línea trae todo lo derivado del GPS
//  (velocidad, rumbo, vertical, giro, alabeo, trayectoria, fase) más el conteo
//  de satélites en uso y a la vista.
//  Uso: Grabador.empezar(ctx) para abrir un recorrido, parar() para cerrarlo.
object Grabador {
    private const val CARPETA = "recorridos"

    private var archivo: File? = null
    private var puntos: Int = 0
    // El momento de la última posición anotada: el mismo punto no se guarda dos veces.
    private var ultimoMomento: Long = 0L

    private val RELOJ = DateTimeFormatter.ofPattern("HH:mm:ss")

    val grabando: Boolean get() = archivo != null
    val cantidad: Int get() = puntos
    val nombre: String? get() = archivo?.name

    /** Empieza un recorrido. Si ya hay uno en marcha, no hace nada. */
    fun empezar(contexto: Context) {
        if (grabando) return
        val carpeta = File(contexto.filesDir, CARPETA).apply { mkdirs() }
        val marca = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now())
        val nuevo = File(carpeta, "recorrido-$marca.csv")
        // La 1ª línea es un comentario (#) con la versión y el equipo: que cada CSV
        // se identifique solo.
        nuevo.writeText(
            "# Modo Avión ${BuildConfig.VERSION_NAME} · ${Build.MANUFACTURER} ${Build.MODEL}\n" +
            "# Todos los valores derivados salen del GPS. El alabeo asume viraje coordinado.\n" +
            "hora,epoch_ms,lat,lon,altura_m,precision_m,vel_kmh,rumbo_deg,vertical_ms,vertical_pies_min,giro_deg_seg,alabeo_deg,trayectoria_deg,fase,sat_en_uso,sat_a_la_vista\n"
        )
        // archivo is set only after the header is written. If writeText throws, no session starts
        // and grabando stays false.
        archivo = nuevo
        puntos = 0
        // This reset keeps the new session's first position from being compared with the previous
        // session's last one.
        ultimoMomento = 0L
        Registro.anotar("grabador", "empezó: ${nuevo.name}")
    }

    /** Para el recorrido en marcha. */
    fun parar() {
        val fichero = archivo ?: return
        Registro.anotar("grabador", "paró: ${fichero.name} · $puntos puntos")
        // The file stays on disk and puntos keeps its value. cantidad still reports the last
        // session's count until the next empezar.
        archivo = null
    }

    /** Anota una posición si hay un recorrido en marcha, con el conteo de
     *  satélites del cielo si llega (en_uso/a_la_vista). Un fallo al escribir
     *  se ignora: esa línea se pierde y la grabación sigue. */
    fun anotar(pos: Posicion, cielo: Cielo?) {
        val fichero = archivo ?: return
        // Only the last moment is remembered. A repeat of the immediately previous timestamp is
        // dropped even if its other values differ.
        if (pos.momento == ultimoMomento) return
        // This is updated before the write. If writing this moment fails, a resend of the same
        // position is not retried.
        ultimoMomento = pos.momento
        try {
            // RELOJ carries no zone, so the system zone is applied per line. The epoch_ms column
            // keeps the zone-free value.
            val hora = RELOJ.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(pos.momento))
            // Números con punto decimal siempre: la coma separa columnas.
            val linea = listOf<Any?>(
                hora,
                pos.momento,
                "%.6f".format(Locale.ROOT, pos.lat),
                "%.6f".format(Locale.ROOT, pos.lon),
                pos.alturaM?.let { "%.1f".format(Locale.ROOT, it) } ?: "",
                "%.1f".format(Locale.ROOT, pos.precisionM),
                "%.1f".format(Locale.ROOT, pos.velKmH),
                pos.rumbo?.let { "%.1f".format(Locale.ROOT, it) } ?: "",
                "%.2f".format(Locale.ROOT, pos.verticalMs),
                pos.verticalPiesMin,
                "%.2f".format(Locale.ROOT, pos.giroGradosSeg),
                pos.alabeoGrados?.let { "%.1f".format(Locale.ROOT, it) } ?: "",
                pos.trayectoriaGrados?.let { "%.2f".format(Locale.ROOT, it) } ?: "",
                pos.fase.name,
                cielo?.enUso ?: "",
                cielo?.aLaVista ?: "",
            ).joinToString(",")
            // appendText opens and closes the file for each line, so parar has nothing to flush.
            // The values must stay in the header's column order.
            fichero.appendText(linea + "\n")
            // This counts only lines actually written.
            puntos++
        } catch (e: Throwable) {
            // se pierde esta línea; la grabación sigue
        }
    }

    /** Los recorridos guardados, del más nuevo al más viejo. */
    fun listar(contexto: Context): List<File> =
        File(contexto.filesDir, CARPETA).listFiles()
            ?.filter { it.name.endsWith(".csv") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    /** Borra todos los recorridos guardados. */
    fun borrarTodo(contexto: Context) {
        // Only .csv files are deleted, and each delete result is ignored.
        listar(contexto).forEach { it.delete() }
        Registro.anotar("grabador", "recorridos borrados")
    }
}
