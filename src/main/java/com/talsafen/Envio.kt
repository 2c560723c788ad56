package com.talsafen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Sube los recorridos en que el avión fue al menos a 3000 metros,
 * ya recortados al vuelo, comprimidos con gzip, y solo con Wi-Fi no medida.
 *
 * No se mandan los CSV crudos: se quita lo de tierra. Envío desactivado por
 * defecto; `aMano` permite un envío pedido por el usuario. Un CSV mandado se
 * marca para no repetirlo. Si supera el tope tras el recorte, no se manda.
 */
object Envio {
    private val BASE get() = Servidores.base("https://recorridos.example/clima/subir")
    private const val TOPE_BYTES = 3 * 1024 * 1024

    /** Altura mínima del recorrido para que cuente como vuelo. */
    private const val ALTURA_VUELO_M = 3000.0

    /** Duración mínima del recorte en vuelo. */
    private const val MINIMO_MINUTOS = 20

    private const val MARCA_ENVIADO = ".enviado"
    private const val PREFS = "talsafen"
    private const val CLAVE = "envio_recorridos"

    /** Apagado por defecto. */
    fun encendido(contexto: Context): Boolean =
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CLAVE, false)

    fun cambiar(contexto: Context, valor: Boolean) {
        contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CLAVE, valor).apply()
        Registro.anotar("envio", if (valor) "encendido" else "apagado")
    }

    /** CSV recortado al vuelo, o null si no alcanza altura o duración. Es la vista
     *  previa de la privacidad: lo que se ve acá es lo que se manda y nada más se manda. */
    fun vistaPrevia(archivo: File): String? = recortar(archivo)

    enum class Resultado { ENVIADO, YA_ESTABA, NO_ES_VUELO, SIN_WIFI, APAGADO, ERROR }

    /** Intento de subida de un CSV. `aMano` es el envío pedido por el usuario: se salta
     *  el apagado, no el recorte, el Wi-Fi, ni el marcado. */
    fun mandar(contexto: Context, archivo: File, aMano: Boolean = false): Resultado {
        // The on/off switch is checked first, so nothing is read or marked while it is off. A
        // manual send skips only this check.
        if (!aMano && !encendido(contexto)) return Resultado.APAGADO
        // The marker file next to the CSV records an earlier success. Its existence alone blocks a
        // resend, and its content is never read.
        if (File(archivo.parentFile, archivo.name + MARCA_ENVIADO).exists()) {
            return Resultado.YA_ESTABA
        }
        // Trimming runs before the network check, so a recording that is not a flight reports
        // NO_ES_VUELO even without a connection.
        val datos = recortar(archivo) ?: return Resultado.NO_ES_VUELO
        if (!hayWifi(contexto)) return Resultado.SIN_WIFI
        val gz = comprimir(datos)
        // The limit applies to the compressed bytes: 3 * 1024 * 1024 = 3,145,728 B.
        if (gz.size > TOPE_BYTES) {
            Registro.anotar("envio", "${archivo.name}: ${gz.size} B, pasa el tope")
            return Resultado.ERROR // el recorte no logró achicarlo: que el humano mire
        }
        var conexion: HttpURLConnection? = null
        return try {
            conexion = URL(BASE).openConnection() as HttpURLConnection
            conexion.requestMethod = "POST"
            conexion.doOutput = true
            conexion.connectTimeout = 30_000
            conexion.readTimeout = 120_000
            conexion.setRequestProperty("Content-Type", "application/gzip")
            conexion.setRequestProperty("User-Agent", "TalsaFen")
            // Fixed-length mode with the exact gzip size sets Content-Length and streams the body
            // without buffering it again.
            conexion.setFixedLengthStreamingMode(gz.size)
            conexion.outputStream.use { it.write(gz) }
            val codigo = conexion.responseCode
            conexion.disconnect()
            // Only 200 counts. Any other code, including other 2xx, writes no marker, so the file
            // is tried again later.
            if (codigo == HttpURLConnection.HTTP_OK) {
                File(archivo.parentFile, archivo.name + MARCA_ENVIADO).writeText("1")
                Registro.anotar("envio", "${archivo.name} enviado · ${gz.size} B comprimidos")
                Resultado.ENVIADO
            } else {
                Registro.anotar("envio", "${archivo.name}: HTTP $codigo")
                Resultado.ERROR
            }
        } catch (e: Exception) {
            // Any exception (timeout, I/O) becomes ERROR and leaves no marker; the connection is
            // let go all the same.
            conexion?.disconnect()
            Registro.anotar("envio", "${archivo.name} falló: ${e.javaClass.simpleName} ${e.message}")
            Resultado.ERROR
        }
    }

    /** Intenta todos los pendientes. Cuántos se fueron. */
    fun mandarPendientes(contexto: Context): Int {
        // This is checked once so nothing is listed when sending is off. The send call checks the
        // switch again for each file.
        if (!encendido(contexto) || !hayWifi(contexto)) return 0
        // Files go one after another, and each blocks on the network, so this must run off the
        // main thread.
        return Grabador.listar(contexto).count { mandar(contexto, it) == Resultado.ENVIADO }
    }

    // ─── el recorte: solo el vuelo; lo de tierra no sale del teléfono ───

    private fun recortar(archivo: File): String? {
        // An unreadable file is treated as not a flight.
        val lineas = try { archivo.readLines() } catch (e: Exception) { return null }
        // Fewer than 60 lines in total, header included, never counts as a flight.
        if (lineas.size < 60) return null
        val encabezado = mutableListOf<String>()
        var i = 0
        while (i < lineas.size) {
            // The header is the leading run of "#" lines and "hora," lines. The first other line
            // starts the body.
            if (lineas[i].startsWith("#") || lineas[i].startsWith("hora,")) {
                encabezado += lineas[i]; i++
            } else break
        }
        val cuerpo = lineas.subList(i, lineas.size)
        if (encabezado.isEmpty() || cuerpo.isEmpty()) return null
        // Column names come from the last header line, so the "hora," line must close the header.
        val cols = encabezado.last().split(',')
        val iFase = cols.indexOf("fase")
        val iAltura = cols.indexOf("altura_m")
        val iEpoch = cols.indexOf("epoch_ms")
        if (iFase < 0 || iAltura < 0 || iEpoch < 0) return null
        // tramo de vuelo: de la primera a la última fila que NO es tierra/sin señal
        var primero = -1
        var ultimo = -1
        var maxAltura = 0.0
        cuerpo.forEachIndexed { n, linea ->
            val c = linea.split(',')
            // Rows too short to hold the phase column are skipped entirely, including for the
            // maximum altitude.
            if (c.size <= iFase) return@forEachIndexed
            // The maximum altitude covers every row, ground rows included.
            c.getOrNull(iAltura)?.toDoubleOrNull()?.let { if (it > maxAltura) maxAltura = it }
            if (c[iFase] != "EN_TIERRA" && c[iFase] != "SIN_SENAL") {
                if (primero < 0) primero = n
                ultimo = n
            }
        }
        // At least two flight rows are needed.
        if (primero < 0 || ultimo <= primero) return null
        // solo cuenta si llegó a altura de vuelo
        if (maxAltura < ALTURA_VUELO_M) return null
        val inicioEpoch = cuerpo[primero].split(',').getOrNull(iEpoch)?.toLongOrNull() ?: return null
        val finEpoch = cuerpo[ultimo].split(',').getOrNull(iEpoch)?.toLongOrNull() ?: return null
        // With 20 minutes, the first and last flight rows must be at least 1,200,000 ms apart.
        if (finEpoch - inicioEpoch < MINIMO_MINUTOS * 60_000L) return null
        val salida = StringBuilder()
        encabezado.forEach {
            salida.appendLine(
                if (it.startsWith("# Modo Avión")) "# Modo Avión · recorrido en vuelo" else it
            )
        }
        // Ground or no-signal rows between the first and last flight rows are kept. Only the edges
        // are cut.
        for (n in primero..ultimo) salida.appendLine(cuerpo[n])
        return salida.toString()
    }

    private fun comprimir(texto: String): ByteArray {
        val salida = ByteArrayOutputStream()
        // `use` closes the gzip stream, which writes the trailer before the bytes are taken.
        GZIPOutputStream(salida).use { it.write(texto.toByteArray(Charsets.UTF_8)) }
        return salida.toByteArray()
    }

    /** Red con internet validada y no medida. */
    private fun hayWifi(contexto: Context): Boolean {
        val cm = contexto.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val red = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(red) ?: return false
        // Wi-Fi itself is not checked. Any validated, unmetered network passes.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
