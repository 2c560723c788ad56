package com.talsafen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Baja el plano de cada aeropuerto, lo guarda en el celular y lo tiene a
 * mano para mostrarlo. Los datos salen de OpenStreetMap.
 */
object Planos {

    private val BASE get() = Servidores.base("https://planos.example/clima/plano")
    private const val CARPETA = "planos"
    private const val TOPE = 40           // a lo sumo estos planos en el celular

    // Los planos ya leidos quedan en memoria.
    @Volatile private var enMemoria: Map<String, Plano> = emptyMap()

    private fun carpeta(contexto: Context): File =
        File(contexto.filesDir, CARPETA).apply { mkdirs() }

    /** Hay plano bajado para este aeropuerto? */
    fun tenemos(contexto: Context, icao: String): Boolean =
        File(carpeta(contexto), "${icao.uppercase()}.plan")
            .let { it.exists() && it.length() >= 16 }

    /** Que aeropuertos tienen plano bajado. */
    fun bajados(contexto: Context): List<String> {
        val dir = carpeta(contexto)
        // Only names ending in ".plan" are listed, so leftover ".parcial" files are skipped.
        return dir.listFiles()
            ?.mapNotNull { it.name.removeSuffix(".plan").takeIf { nombre -> nombre != it.name } }
            ?.sorted()
            ?: emptyList()
    }

    /** El plano ya decodificado, de memoria o del archivo; null si no hay o no se pudo leer. */
    fun cargado(contexto: Context, icao: String): Plano? {
        val clave = icao.uppercase()
        enMemoria[clave]?.let { return it }
        val archivo = File(carpeta(contexto), "$clave.plan")
        // The header alone is 16 bytes (5 signature, 1 unused, 2 count, 4 lat, 4 lon), so a
        // shorter file cannot be read.
        if (!archivo.exists() || archivo.length() < 16) return null
        return try {
            val plano = leer(clave, archivo.readBytes())
            // Writers replace the whole map under the lock, so readers of the volatile field never
            // see a half-built map.
            synchronized(this) { enMemoria = enMemoria + (clave to plano) }
            plano
        } catch (e: Exception) {
            Registro.anotar("planos", "$clave ilegible: ${e.message}")
            // Deleting the unreadable file makes tenemos false, so the next bajar fetches it
            // again.
            archivo.delete()
            null
        }
    }

    // ── leer el formato binario propio ─────────────────────────────────

    /** Lee nuestro formato: firma, cabecera (centro en 1e-6 grados) y las piezas. */
    private fun leer(icao: String, crudo: ByteArray): Plano {
        // A truncated file makes a later get throw BufferUnderflowException, which cargado
        // catches.
        val b = ByteBuffer.wrap(crudo).order(ByteOrder.LITTLE_ENDIAN)
        val firma = ByteArray(5); b.get(firma)
        if (String(firma, Charsets.UTF_8) != "PLAN1") {
            throw IllegalStateException("firma ${String(firma, Charsets.UTF_8)}")
        }
        b.get()  // un byte de la cabecera que no se usa
        // Read as unsigned, so the count ranges from 0 to 65535.
        val cuantas = b.short.toInt() and 0xFFFF
        // Stored in millionths of a degree, for example -34603722 becomes -34.603722.
        val lat = b.int / 1e6
        val lon = b.int / 1e6
        val piezas = ArrayList<Pieza>(cuantas)
        repeat(cuantas) {
            val tipo = b.get().toInt() and 0xFF
            // Only the value 1 marks a closed piece. Any other byte is false.
            val cerrado = (b.get().toInt() and 0xFF) == 1
            val largoNombre = b.get().toInt() and 0xFF
            val bufferNombre = ByteArray(largoNombre); b.get(bufferNombre)
            val nombre = String(bufferNombre, Charsets.UTF_8)
            val puntos = b.short.toInt() and 0xFFFF
            // Los puntos de la pieza, con su caja envolvente.
            val lons = IntArray(puntos)
            val lats = IntArray(puntos)
            // With zero points the box stays inverted, with min greater than max.
            var minLon = Int.MAX_VALUE; var maxLon = Int.MIN_VALUE
            var minLat = Int.MAX_VALUE; var maxLat = Int.MIN_VALUE
            repeat(puntos) {
                val lo = b.int; val la = b.int
                lons[it] = lo; lats[it] = la
                if (lo < minLon) minLon = lo
                if (lo > maxLon) maxLon = lo
                if (la < minLat) minLat = la
                if (la > maxLat) maxLat = la
            }
            piezas.add(Pieza(tipo, cerrado, nombre, lons, lats, minLon, minLat, maxLon, maxLat))
        }
        return Plano(icao, lat, lon, piezas)
    }

    // ── bajar de la red ────────────────────────────────────────────────

    /**
     * Baja el plano de un aeropuerto. No falla en silencio: devuelve un
     * [ResultadoPlano] con lo que paso.
     */
    fun bajar(contexto: Context, aero: Aeropuerto, soloConWifi: Boolean): ResultadoPlano {
        val clave = aero.icao.uppercase()
        // The file is not decoded here. A bad file is only caught when cargado reads it.
        if (tenemos(contexto, clave)) return ResultadoPlano.LISTO

        if (!hayRed(contexto, soloConWifi)) return ResultadoPlano.SIN_CONEXION

        val url = "$BASE?icao=$clave&lat=${aero.lat}&lon=${aero.lon}"
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 300_000
                setRequestProperty("User-Agent", "TalsaFen")
            }
            // If no response code can be read, -1 ends up reported as FUENTE_CAIDA.
            val code = try { conn.responseCode } catch (e: Exception) { -1 }
            if (code != 200) {
                conn.disconnect()
                if (code == 404) {
                    Registro.anotar("planos", "$clave: OpenStreetMap no tiene nada")
                    return ResultadoPlano.SIN_DATOS
                }
                Registro.anotar("planos", "$clave: HTTP $code")
                return ResultadoPlano.FUENTE_CAIDA
            }
            val body = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            // Only the size and signature are checked before saving. Full decoding waits for
            // cargado.
            if (body.size >= 16 && String(body.copyOf(5), Charsets.UTF_8) == "PLAN1") {
                // Se escribe a un temporal y despues se renombra, asi no queda
                // un plano a medio grabar.
                val dir = carpeta(contexto)
                val final = File(dir, "$clave.plan")
                val temp = File(dir, "$clave.parcial")
                temp.writeBytes(body)
                if (!temp.renameTo(final)) { temp.delete(); return ResultadoPlano.ERROR }
                // Pruning runs after the rename, so the new file is counted and, being the newest,
                // is kept.
                podar(contexto)
                Registro.anotar("planos", "$clave bajado: ${body.size} bytes")
                return ResultadoPlano.LISTO
            }
            Registro.anotar("planos", "$clave: respuesta sin firma PLAN1")
            return ResultadoPlano.ERROR
        } catch (e: Exception) {
            Registro.anotar("planos", "$clave fallo: ${e.javaClass.simpleName} ${e.message}")
        }
        // Reached only after an exception.
        return ResultadoPlano.FUENTE_CAIDA
    }

    /** Borra los mas viejos si hay mas de [TOPE] planos. */
    private fun podar(contexto: Context) {
        val dir = carpeta(contexto)
        val archivos = dir.listFiles()?.filter { it.name.endsWith(".plan") } ?: return
        if (archivos.size <= TOPE) return
        // For example, 43 files with TOPE 40 delete the 3 with the oldest lastModified.
        archivos.sortedBy { it.lastModified() }
            .take(archivos.size - TOPE)
            .forEach { vieja ->
                Registro.anotar("planos", "podado ${vieja.name}")
                vieja.delete()
                // The key comes from the file name, so memory drops exactly what was removed from
                // disk.
                synchronized(this) { enMemoria = enMemoria - vieja.name.removeSuffix(".plan") }
            }
    }

    // ── precarga y consultas ───────────────────────────────────────────

    /** Lee todos los planos bajados y los deja decodificados en memoria. */
    fun precargar(contexto: Context) {
        val dir = carpeta(contexto)
        val archivos = dir.listFiles() ?: return
        archivos
            .filter { it.name.endsWith(".plan") }
            .forEach { cargado(contexto, it.name.removeSuffix(".plan")) }
        Registro.anotar("planos", "en memoria: ${enMemoria.size}")
    }

    /** El plano en memoria mas cercano al punto, si hay alguno a menos de [radioKm]. */
    fun enElPunto(lat: Double, lon: Double, radioKm: Double = 12.0): Plano? {
        var mejor: Plano? = null
        // Starting at radioKm keeps only planes strictly closer than the radius. On a tie, the
        // first one found stays.
        var menor = radioKm
        for (plano in enMemoria.values) {
            val d = Geo.distanciaKm(lat, lon, plano.lat, plano.lon)
            if (d < menor) { menor = d; mejor = plano }
        }
        return mejor
    }

    /** Borra todos los planos. */
    fun borrarTodo(contexto: Context) {
        // Every file in the folder is deleted, including ".parcial" leftovers.
        carpeta(contexto).listFiles()?.forEach { it.delete() }
        synchronized(this) { enMemoria = emptyMap() }
        Registro.anotar("planos", "borrados todos")
    }

    /** Cuanto ocupan los planos. */
    fun espacioBytes(contexto: Context): Long =
        carpeta(contexto).listFiles()?.sumOf { it.length() } ?: 0L

    /** Hay red validada? Con [soloNoMedida], ademas tiene que ser no medida. */
    private fun hayRed(contexto: Context, soloNoMedida: Boolean): Boolean {
        val cm = contexto.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        val red = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(red) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        // This checks that the network is not metered, not which transport it uses.
        if (soloNoMedida) return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        return true
    }
}
