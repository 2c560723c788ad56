package com.talsafen

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.math.cos
import org.json.JSONObject

/**
 * Pronóstico de la ruta. Baja del backend un paquete con el perfil de la ruta y el
 * METAR/TAF de los aeródromos, y lo guarda localmente para usarlo sin red.
 */
object Clima {

    data class Punto(
        val lat: Double, val lon: Double, val horaUtc: String,
        val sinPronostico: Boolean,
        val vientoKmH: Double?,        // a 250 hPa
        val vientoDe: Double?,         // grados
        val tempCrucero: Double?,
        val congelamientoM: Double?,
        val cape: Double?,
        val nubesPct: Int?,
    ) {
        /** Componente a favor (+) o en contra (–) en km/h, respecto del rumbo de la ruta. */
        fun componente(rumboRuta: Double): Double? {
            val k = vientoKmH ?: return null; val de = vientoDe ?: return null
            // vientoDe is where the wind comes from, so adding 180 gives where it blows toward.
            // Example: wind from 270 on a 90 heading gives cos(360°) = 1, a full tailwind of +k.
            // Wind from 90 gives cos(180°), a full headwind of −k.
            return k * cos(Math.toRadians(de + 180.0 - rumboRuta))
        }

        /** Etiqueta en palabras de la inestabilidad del tramo según el CAPE, o null si
         *  no hay dato o el CAPE es menor a 300. */
        val inestabilidad: String?
            get() {
                val c = cape ?: return null
                // Bands run 300–999, 1000–2499, and 2500 and up.
                if (c < 300) return null
                return Textos.de(when {
                    c < 1000 -> R.string.clima_inestable_algo
                    c < 2500 -> R.string.clima_inestable
                    else     -> R.string.clima_inestable_mucho
                })
            }
    }

    /** METAR/TAF crudos de un aeródromo + la categoría. */
    data class Aerodromo(
        val icao: String,
        val nombre: String?,
        val metarCrudo: String?,
        val observadoUtc: String?,
        val categoria: String?,        // VFR / MVFR / IFR / LIFR, o null si no hubo METAR
        val tempC: Int?, val vientoDe: Int?, val vientoKt: Int?,
        val visibilidadM: Int?,
        val visibilidadOMas: Boolean,
        val qnhHPa: Int?,
        val tafCrudo: String?,
        val tafEmitidoUtc: String?,
    )

    data class Paquete(
        val generadoUtc: String,
        val desde: String,
        val hasta: String,
        val aviso: String?,
        val diasHastaElVuelo: Double,
        val ruta: List<Punto>,
        val aerodromos: List<Aerodromo>,
    ) {
        /** El punto con más CAPE de la ruta, o null si ninguno lo trae. */
        val peorTramo: Punto? get() =
            ruta.filter { it.cape != null }.maxByOrNull { it.cape!! }
    }

    private val BASE get() = Servidores.base("https://servidor.example/clima/")
    private const val ARCHIVO = "clima-ruta.json"
    private const val ESPERA_MS = 45_000

    @Volatile private var enMemoria: Paquete? = null

    /** Horas desde que se generó el paquete; Long.MAX_VALUE si la fecha no se entiende. */
    fun antiguoEnHoras(p: Paquete): Long = try {
        // A missing or non-ISO date (optString gives "") makes parse throw, so such a package
        // counts as endlessly old. A date ahead of the device clock yields negative hours.
        Duration.between(Instant.parse(p.generadoUtc), Instant.now()).toHours()
    } catch (e: Exception) {
        Long.MAX_VALUE
    }

    /** Lo guardado, o null. El archivo se lee una vez por sesión. */
    fun guardado(contexto: Context): Paquete? {
        // Only a successful read is cached, so a missing or broken file is retried on every call.
        enMemoria?.let { return it }
        val archivo = File(contexto.filesDir, ARCHIVO)
        if (!archivo.exists() || archivo.length() == 0L) return null
        return try {
            val p = interpretar(JSONObject(archivo.readText()))
            enMemoria = p
            p
        } catch (e: Exception) {
            Registro.anotar("clima", "el archivo guardado no se pudo leer: ${e.message}")
            null
        }
    }

    /**
     * Baja el paquete de ruta. null = no se pudo. El timeout es de 45 s.
     */
    fun bajar(contexto: Context, vuelo: Vuelo): Paquete? {
        val salida = vuelo.salida.toInstant().toString()
        val url = BASE + "ruta?desde=" + vuelo.origen.icao + "&hasta=" + vuelo.destino.icao +
            "&lat1=" + vuelo.origen.lat + "&lon1=" + vuelo.origen.lon +
            "&lat2=" + vuelo.destino.lat + "&lon2=" + vuelo.destino.lon +
            "&salida=" + salida + "&duracion=" + vuelo.duracion.toMinutes()
        return try {
            val conexion = URL(url).openConnection() as HttpURLConnection
            conexion.connectTimeout = ESPERA_MS; conexion.readTimeout = ESPERA_MS
            conexion.setRequestProperty("User-Agent", "TalsaFen")
            // The connection is released even when the status check or the read throws. A non-200
            // status surfaces as an exception and ends up returning null.
            val cuerpo = try {
                if (conexion.responseCode != 200) error("HTTP ${conexion.responseCode}")
                conexion.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conexion.disconnect()
            }
            // Se interpreta antes de escribir el archivo: un JSON roto no pisa el
            // pronóstico guardado.
            val paquete = interpretar(JSONObject(cuerpo))
            val archivo = File(contexto.filesDir, ARCHIVO)
            val parcial = File(contexto.filesDir, "$ARCHIVO.parcial")
            // The body goes to a side file first, so a write that fails midway leaves the previous
            // saved file untouched.
            parcial.writeText(cuerpo)
            parcial.renameTo(archivo)
            // This refreshes the cache too, so guardado returns the new package without rereading
            // the file.
            enMemoria = paquete
            Registro.anotar("clima", "paquete ${paquete.desde}→${paquete.hasta} · " +
                "${paquete.ruta.size} puntos · ${cuerpo.length} B · vuelo en " +
                "${paquete.diasHastaElVuelo} días")
            paquete
        } catch (e: Exception) {
            Registro.anotar("clima", "no se pudo bajar: ${e.javaClass.simpleName} ${e.message}")
            null
        }
    }

    /** Arma el paquete a partir del JSON del backend. */
    private fun interpretar(j: JSONObject): Paquete {
        // Without a "vuelo" object, desde and hasta end up as empty strings.
        val vuelo = j.optJSONObject("vuelo")

        val ruta = ArrayList<Punto>(12)
        val arrRuta = j.optJSONArray("ruta")
        if (arrRuta != null) for (i in 0 until arrRuta.length()) {
            // Entries that are not JSON objects are skipped silently, here and for levels and
            // aerodromes.
            val p = arrRuta.optJSONObject(i) ?: continue
            var vientoKmH: Double? = null; var vientoDe: Double? = null; var tempCrucero: Double? = null
            p.optJSONArray("niveles")?.let { niveles ->
                for (k in 0 until niveles.length()) {
                    val nivel = niveles.optJSONObject(k) ?: continue
                    // Only the 250 hPa level is kept. If it is absent the wind and cruise
                    // temperature stay null, and if it repeats the last entry wins.
                    if (nivel.optInt("hPa") == 250) {
                        vientoKmH = nivel.optDoubleONull("viento_kmh"); vientoDe = nivel.optDoubleONull("viento_de"); tempCrucero = nivel.optDoubleONull("temp_c")
                    }
                }
            }
            // A missing lat or lon comes back as NaN, not as an error.
            ruta.add(Punto(
                lat = p.optDouble("lat"), lon = p.optDouble("lon"),
                horaUtc = p.optString("hora_utc"),
                sinPronostico = p.optBoolean("sin_pronostico", false),
                vientoKmH = vientoKmH, vientoDe = vientoDe, tempCrucero = tempCrucero,
                congelamientoM = p.optDoubleONull("congelamiento_m"),
                cape = p.optDoubleONull("cape"),
                nubesPct = p.optJSONObject("superficie")?.optIntONull("nubes_pct"),
            ))
        }

        val aeros = ArrayList<Aerodromo>(2)
        val aeropuertosJson = j.optJSONObject("aeropuertos")
        // The ICAO code is taken from the object key, not from a field.
        if (aeropuertosJson != null) for (icao in aeropuertosJson.keys()) {
            val a = aeropuertosJson.optJSONObject(icao) ?: continue
            val metar = a.optJSONObject("metar"); val taf = a.optJSONObject("taf")
            aeros.add(Aerodromo(
                icao = icao,
                nombre = metar?.optString("nombre"),
                metarCrudo = metar?.optString("crudo"),
                observadoUtc = metar?.optString("observado_utc"),
                categoria = metar?.optString("categoria"),
                tempC = metar?.optIntONull("temp_c"),
                vientoDe = metar?.optIntONull("viento_de"),
                vientoKt = metar?.optIntONull("viento_kt"),
                visibilidadM = metar?.optIntONull("visibilidad_m"),
                visibilidadOMas = metar?.optBoolean("visibilidad_o_mas") == true,
                qnhHPa = metar?.optIntONull("qnh_hpa"),
                tafCrudo = taf?.optString("crudo"),
                tafEmitidoUtc = taf?.optString("emitido_utc"),
            ))
        }

        return Paquete(
            generadoUtc = j.optString("generado_utc"),
            desde = vuelo?.optString("desde") ?: "",
            hasta = vuelo?.optString("hasta") ?: "",
            aviso = if (j.isNull("aviso")) null else j.optString("aviso"),
            diasHastaElVuelo = j.optDouble("dias_hasta_el_vuelo", 0.0),
            ruta = ruta,
            aerodromos = aeros,
        )
    }

    /** La categoría de vuelo en palabras. */
    fun categoriaEnPalabras(c: String?): String = Textos.de(when (c?.uppercase()) {
        "VFR"  -> R.string.clima_vfr
        "MVFR" -> R.string.clima_mvfr
        "IFR"  -> R.string.clima_ifr
        "LIFR" -> R.string.clima_lifr
        else   -> R.string.clima_sin_categoria
    })
}

// Lectura tolerante de la respuesta del clima: un campo ausente, null o que no es
// número se devuelve como null en vez de un valor por defecto.

internal fun JSONObject.optDoubleONull(clave: String): Double? = when {
    !has(clave) || isNull(clave) -> null
    else -> optDouble(clave, Double.NaN).takeIf { !it.isNaN() }
}

internal fun JSONObject.optIntONull(clave: String): Int? =
    if (!has(clave) || isNull(clave)) null else optInt(clave)

/** Valor en la posición [i] del arreglo [clave]: null fuera de rango, si vino null o si no es número. */
internal fun JSONObject.enPosicion(clave: String, i: Int): Double? {
    val arr = optJSONArray(clave) ?: return null
    // Past the end or JSON null gives null; the NaN default marks a non-numeric entry.
    if (i >= arr.length() || arr.isNull(i)) return null
    return arr.optDouble(i, Double.NaN).takeIf { !it.isNaN() }
}
