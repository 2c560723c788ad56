package com.talsafen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Foto de nubes y lluvia de la ruta.
 *
 * Es una sola imagen que se baja del servidor y se guarda en el teléfono.
 */
object Nubes {

    private val BASE get() = Servidores.base("https://servidor.example/clima/nubes")

    private const val PNG = "nubes.png"
    private const val META = "nubes.json"

    // Tiempo máximo de lectura de la respuesta.
    private const val ESPERA_MS = 240_000

    data class Vista(
        val imagen: Bitmap,
        val producto: String,
        val horaUtc: String,
        val desde: String,      // ruta para la que se pidió: sirve para saber
        val hasta: String,      // si la que se guardó corresponde a este vuelo
    ) {
        /**
         * Only the "imerg" product counts as precipitation. Any other value is shown as clouds.
         */
        val esPrecipitacion get() = producto == "imerg"
    }

    private var enMemoria: Vista? = null

    /** La última foto que se bajó, o null si todavía no se bajó ninguna. */
    fun guardada(contexto: Context): Vista? {
        // The cached view is returned first, so files changed on disk are not reread until borrar
        // clears it.
        enMemoria?.let { return it }

        val png = File(contexto.filesDir, PNG)
        val meta = File(contexto.filesDir, META)
        // A missing or empty PNG, or a missing metadata file, means nothing is saved yet.
        if (!png.exists() || png.length() == 0L || !meta.exists()) return null

        return try {
            val datos = JSONObject(meta.readText())
            val imagen = BitmapFactory.decodeFile(png.absolutePath) ?: return null
            Vista(
                imagen = imagen,
                producto = datos.optString("producto"),
                horaUtc = datos.optString("hora"),
                desde = datos.optString("desde"),
                hasta = datos.optString("hasta"),
            ).also { enMemoria = it }
        } catch (e: Exception) {
            Registro.anotar("nubes", "lo guardado no se pudo leer: ${e.message}")
            null
        }
    }

    /**
     * Pide una foto nueva para la ruta. Si falla, se queda anotado por qué.
     */
    fun bajar(contexto: Context, vuelo: Vuelo): Vista? {
        val url = "$BASE?lat1=${vuelo.origen.lat}&lon1=${vuelo.origen.lon}" +
            "&lat2=${vuelo.destino.lat}&lon2=${vuelo.destino.lon}"
        return try {
            val conexion = URL(url).openConnection() as HttpURLConnection
            conexion.connectTimeout = 30_000
            conexion.readTimeout = ESPERA_MS
            conexion.setRequestProperty("User-Agent", "TalsaFen")

            // If reading the status code throws, it becomes -1, so it is logged as "HTTP -1".
            val codigo = try { conexion.responseCode } catch (e: Exception) { -1 }
            if (codigo != 200) {
                conexion.disconnect()
                Registro.anotar("nubes", "HTTP $codigo")
                return null
            }

            val producto = conexion.getHeaderField("X-Producto") ?: ""
            val horaUtc = conexion.getHeaderField("X-Hora-UTC") ?: ""
            val bytes = conexion.inputStream.use { it.readBytes() }
            conexion.disconnect()

            // Bodies under 64 bytes are rejected before any decoding is tried.
            if (bytes.size < 64) {
                Registro.anotar("nubes", "respuesta demasiado corta: ${bytes.size} bytes")
                return null
            }
            val imagen = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (imagen == null) {
                Registro.anotar("nubes", "no es una imagen válida")
                return null
            }

            // Se escribe entera en un temporal y recién se renombra al final,
            // para no dejar un PNG a medias.
            val temporal = File(contexto.filesDir, "$PNG.parcial")
            temporal.writeBytes(bytes)
            temporal.renameTo(File(contexto.filesDir, PNG))

            File(contexto.filesDir, META).writeText(
                JSONObject().apply {
                    put("producto", producto)
                    put("hora", horaUtc)
                    // The route is stored as ICAO codes, the same fields esDe compares.
                    put("desde", vuelo.origen.icao)
                    put("hasta", vuelo.destino.icao)
                }.toString()
            )

            // Integer division rounds the size down, for example 1500 bytes is logged as 1 KB.
            Registro.anotar(
                "nubes",
                "${vuelo.origen.iata}→${vuelo.destino.iata} $producto $horaUtc " +
                    "${bytes.size / 1024} KB ${imagen.width}x${imagen.height}"
            )

            Vista(imagen, producto, horaUtc, vuelo.origen.icao, vuelo.destino.icao)
                .also { enMemoria = it }
        } catch (e: Exception) {
            Registro.anotar("nubes", "falló: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /** ¿La foto guardada es de esta ruta? */
    fun esDe(v: Vista?, vuelo: Vuelo?): Boolean =
        v != null && vuelo != null &&
            v.desde == vuelo.origen.icao && v.hasta == vuelo.destino.icao

    fun borrar(contexto: Context) {
        File(contexto.filesDir, PNG).delete()
        File(contexto.filesDir, META).delete()
        // The cache is cleared too, otherwise guardada would still return the deleted view.
        enMemoria = null
    }
}
