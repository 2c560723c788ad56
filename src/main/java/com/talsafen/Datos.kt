package com.talsafen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Archivos de datos que se pueden actualizar sin actualizar la app.
 *
 * Cada archivo se abre desde la copia descargada si existe y no está
 * vacía; si no, desde el que viene empaquetado en el APK.
 *
 * Las descargas se verifican contra el sha256 del manifiesto: se bajan a
 * un temporal y solo reemplazan a la copia anterior si llegaron enteras
 * y el sha256 coincide.
 */
object Datos {

    private val BASE get() = Servidores.base("https://sitio.example/datos/")
    private const val ESPERA_MS = 20_000

    /** Solo letras, dígitos, '.', '-' y '_', hasta 64 caracteres, sin empezar con punto. */
    private fun nombreSano(n: String): Boolean =
        n.isNotEmpty() && n.length <= 64 &&
        n.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' } &&
        !n.startsWith(".")

    /** Abre un archivo de datos: la descarga verificada y en su sitio,
     *  o el que va empaquetado en el APK. */
    fun abrir(contexto: Context, nombre: String): InputStream {
        val bajado = File(carpeta(contexto), nombre)
        // An empty downloaded file counts as absent. origen() must use the same test so it reports
        // the file abrir() actually opens.
        return if (bajado.exists() && bajado.length() > 0) bajado.inputStream()
        else contexto.assets.open(nombre)
    }

    /** Los archivos de datos tal como salen empaquetados en el APK. */
    fun nombresEnElApk(contexto: Context): List<String> = try {
        (contexto.assets.list("") ?: emptyArray())
            .filter { it.endsWith(".tsv") || it.endsWith(".mapa") || it.endsWith(".fir") || it.endsWith(".zon") }
            .sorted()
    } catch (e: Exception) {
        Registro.anotar("datos", "no se pudieron listar los assets: ${e.message}")
        emptyList()
    }

    /** De dónde sale el archivo `nombre` en este momento. */
    fun origen(contexto: Context, nombre: String): String {
        val bajado = File(carpeta(contexto), nombre)
        return if (bajado.exists() && bajado.length() > 0) "bajado (${bajado.length()} B)"
        else "del APK"
    }

    private fun carpeta(contexto: Context): File =
        File(contexto.filesDir, "datos").apply { mkdirs() }

    /**
     * Busca actualizaciones de los archivos de datos.
     *
     * Solo con wifi. Salvo que se fuerce, no revisa si la última revisión
     * fue hace menos de dos horas. Lee manifiesto.json y, por cada archivo
     * de la sección `archivos`, compara el sha256 de la copia actual con
     * el del manifiesto; si no coincide, lo descarga.
     *
     * Devuelve cuántos archivos se actualizaron.
     */
    fun actualizar(contexto: Context, forzar: Boolean = false): Int {
        if (!hayWifi(contexto)) {
            Registro.anotar("datos", "sin wifi: no se busca actualización")
            return 0
        }
        val preferencias = contexto.getSharedPreferences("datos", Context.MODE_PRIVATE)
        val ultimaRevision = preferencias.getLong("ultima_revision", 0L)
        val hace = System.currentTimeMillis() - ultimaRevision
        // Como mucho una revisión cada dos horas, salvo que se fuerce.
        if (!forzar && ultimaRevision > 0 && hace < 2 * 3_600_000L) {
            // For example, hace = 5,400,000 ms is logged as 90 min.
            Registro.anotar("datos", "revisado hace ${hace / 60_000} min: se saltea")
            return 0
        }
        val manifiesto = try {
            JSONObject(bajarTexto("${BASE}manifiesto.json"))
        } catch (e: Exception) {
            Registro.anotar("datos", "no se pudo leer el manifiesto: ${e.javaClass.simpleName} ${e.message}")
            return 0
        }
        // If "generado" is missing, "?" is stored. It does not parse, so estaViejo() returns false
        // and antiguedad() shows the APK text.
        val generado = manifiesto.optString("generado", "?")
        val archivos = manifiesto.optJSONObject("archivos")
        if (archivos == null) {
            Registro.anotar("datos", "manifiesto sin la sección archivos — se ignora")
            return 0
        }
        var actualizados = 0
        val nombres = archivos.keys()
        while (nombres.hasNext()) {
            val nombre = nombres.next()
            // Names are limited to letters, digits, '.', '-' and '_', with no leading dot. This
            // rules out '/' and "..", so the destination stays inside carpeta().
            if (!nombreSano(nombre)) {
                Registro.anotar("datos", "nombre rechazado en el manifiesto: $nombre")
                continue
            }
            val datos = archivos.optJSONObject(nombre) ?: continue
            val esperado = datos.optString("sha256", "")
            // 64 is the hex length of a 32-byte SHA-256 digest.
            if (esperado.length != 64) {
                Registro.anotar("datos", "$nombre: el manifiesto no trae sha256 válido")
                continue
            }
            val destino = File(carpeta(contexto), nombre)
            val actual = try {
                // abrir() falls back to the APK asset, so a packaged file whose hash already
                // matches is never downloaded. If neither copy exists, the exception leaves "" and
                // the file is downloaded.
                abrir(contexto, nombre).use { sha256(it) }
            } catch (e: Exception) {
                ""
            }
            // sha256() yields lowercase hex and this check is case-sensitive, so a manifest hash
            // in uppercase never matches and the file is fetched again on every check.
            if (actual == esperado) continue
            try {
                if (bajarArchivo("${BASE}$nombre", destino, esperado)) {
                    actualizados++
                    Registro.anotar("datos", "$nombre actualizado · ${datos.optInt("filas")} filas · ${destino.length()} B")
                }
            } catch (e: Exception) {
                Registro.anotar("datos", "$nombre: falló la descarga (${e.javaClass.simpleName} ${e.message}) — queda la copia anterior")
            }
        }
        // The check is recorded even when some downloads failed, so those files are retried only
        // after two hours or a forced check. This is reached only when the manifest was read and
        // has an archivos section.
        preferencias.edit()
            .putLong("ultima_revision", System.currentTimeMillis())
            .putString("generado", generado)
            .apply()
        Registro.anotar("datos", "manifiesto del $generado · $actualizados archivo(s) actualizados")
        return actualizados
    }

    /** Más de 45 días desde que se generó el último manifiesto leído. */
    fun estaViejo(contexto: Context): Boolean {
        val generado = contexto.getSharedPreferences("datos", Context.MODE_PRIVATE)
            .getString("generado", null) ?: return false
        return try {
            // Instant.parse needs an ISO-8601 instant ending in Z. Any other format gives false.
            java.time.Duration.between(java.time.Instant.parse(generado), java.time.Instant.now()).toDays() > 45
        } catch (e: Exception) { false }
    }

    /** Texto para el panel: datos del APK, de hoy, de una fecha (dd/MM/yyyy) o viejos. */
    fun antiguedad(contexto: Context): String {
        val generado = contexto.getSharedPreferences("datos", Context.MODE_PRIVATE)
            .getString("generado", null) ?: return Textos.de(R.string.datos_del_apk)
        return try {
            val instante = java.time.Instant.parse(generado)
            val dias = java.time.Duration.between(instante, java.time.Instant.now()).toDays()
            val fecha = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")
                .withZone(java.time.ZoneId.systemDefault()).format(instante)
            when {
                // toDays() truncates, so anything under 48 h counts as today. For example, 40 h
                // gives 1 day.
                dias <= 1 -> Textos.de(R.string.datos_hoy)
                // 45 days matches the threshold used by estaViejo().
                dias <= 45 -> Textos.de(R.string.datos_del_dia, fecha)
                else -> Textos.de(R.string.datos_viejos, fecha, dias.toInt())
            }
        } catch (e: Exception) { Textos.de(R.string.datos_del_apk) }
    }

    /** Red activa con internet, validada y no medida. */
    private fun hayWifi(contexto: Context): Boolean {
        val cm = contexto.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun bajarTexto(url: String): String {
        val conexion = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = ESPERA_MS
            readTimeout = ESPERA_MS
            setRequestProperty("User-Agent", "TalsaFen")
        }
        try {
            if (conexion.responseCode != 200) throw IllegalStateException("HTTP ${conexion.responseCode}")
            return conexion.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conexion.disconnect()
        }
    }

    /** Baja `url` a `destino` por un temporal y lo reemplaza SOLO si
     *  bajó entero y su sha256 coincide con lo esperado. Devuelve false
     *  (sin tocar nada) en cualquier otro caso — la copia anterior queda. */
    private fun bajarArchivo(url: String, destino: File, esperado: String): Boolean {
        // The temporary file is in the same folder as the destination, so the final step is a
        // rename within one directory, not a copy.
        val temporal = File(destino.parentFile, "${destino.name}.parcial")
        val conexion = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = ESPERA_MS
            readTimeout = ESPERA_MS
            setRequestProperty("User-Agent", "TalsaFen")
        }
        try {
            if (conexion.responseCode != 200) throw IllegalStateException("HTTP ${conexion.responseCode}")
            conexion.inputStream.use { entrada ->
                temporal.outputStream().use { salida -> entrada.copyTo(salida, bufferSize = 32 * 1024) }
            }
            val llegado = sha256(temporal)
            if (llegado != esperado) {
                temporal.delete()
                Registro.anotar("datos", "${destino.name}: sha256 no coincide (esperado ${esperado.take(12)}…, llegó ${llegado.take(12)}…) — se descarta")
                return false
            }
            // renameTo can fail when the destination exists. Between the delete and the second
            // rename, abrir() serves the APK copy.
            if (temporal.renameTo(destino)) return true
            // Si no se pudo renombrar, se borra el destino y se vuelve a
            // intentar antes de rendirse.
            destino.delete()
            return temporal.renameTo(destino) || run { temporal.delete(); false }
        } finally {
            conexion.disconnect()
            // This removes the partial file after an exception or a non-200 response. After a
            // successful rename, the temporary file no longer exists.
            if (temporal.exists()) temporal.delete()
        }
    }

    private fun sha256(f: File): String = f.inputStream().use { sha256(it) }

    private fun sha256(entrada: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val n = entrada.read(buffer)
            // read() returns -1 at end of stream. It returns 0 only for an empty buffer, which
            // never happens here.
            if (n <= 0) break
            md.update(buffer, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
