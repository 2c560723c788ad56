/*
 * Fetches the weather for a coordinate over HTTP, parses the JSON reply into a ClimaAqui with up
 * to 24 hourly entries and all daily entries, and keeps the last result in memory. Callers use
 * hayQuePedir to decide whether the cached value is still usable and call pedir, which blocks,
 * when a new one is needed. ultimo, ultimaLat and ultimaLon are shared state, and only a
 * successful pedir updates them. Every outcome of pedir, success or failure, is noted in Registro
 * under "clima".
 */
package com.talsafen

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * El clima de dónde estás, pedido al servidor y guardado en memoria.
 *
 * Se vuelve a pedir a los 15 minutos o al moverse ~25 km.
 *
 * La consulta, y si falló, va anotada en el [Registro].
 */
object ClimaLocal {

    private val BASE get() = Servidores.base("https://servidor.example/clima/")
    /**
     * Compared separately against the latitude difference and the longitude difference, in
     * degrees.
     */
    private const val MOVIMIENTO_GRADOS = 0.25          // ≈ 25 km
    private const val VIGENCIA_MS = 15 * 60 * 1000L

    /**
     * Volatile so that a value written by the thread running pedir is seen by threads calling
     * guardado or hayQuePedir.
     */
    @Volatile private var ultimo: ClimaAqui? = null
    @Volatile private var ultimaLat = 0.0
    @Volatile private var ultimaLon = 0.0

    fun guardado(): ClimaAqui? = ultimo

    /** Si lo guardado ya no hace al caso: no hay, venció o se movió. */
    fun hayQuePedir(lat: Double, lon: Double): Boolean {
        val g = ultimo ?: return true
        // Age is measured from momento, the time the reply was parsed. For example, a value parsed
        // 16 minutes ago exceeds the 15-minute limit, so a new request is due.
        if (System.currentTimeMillis() - g.momento > VIGENCIA_MS) return true
        // Each axis is checked on its own, so a move of 0.2° in latitude and 0.2° in longitude
        // does not trigger a new request.
        return kotlin.math.abs(lat - ultimaLat) > MOVIMIENTO_GRADOS ||
            kotlin.math.abs(lon - ultimaLon) > MOVIMIENTO_GRADOS
    }

    /** Bloquea: hace la consulta de red en el hilo que llama. Devuelve null si falla. */
    fun pedir(lat: Double, lon: Double): ClimaAqui? = try {
        val url = "${BASE}aqui?lat=$lat&lon=$lon"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "TalsaFen")
        }
        val texto = try {
            // A status other than 200 raises through error(), and the outer catch turns that into
            // null; the finally block disconnects in both cases.
            if (conn.responseCode != 200)
                error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        val root = JSONObject(texto)

        val actual = root.optJSONObject("current")
        val diario = root.optJSONObject("daily")

        // Se saltan las horas anteriores a la hora actual (se compara hasta la hora, 13 caracteres).
        val inicioBloque = actual?.optString("time", "") ?: ""
        val horas = mutableListOf<Hora>()
        val porHora = root.optJSONObject("hourly")
        val horasIso = porHora?.optJSONArray("time")
        if (porHora != null && horasIso != null) {
            for (i in 0 until horasIso.length()) {
                val fecha = horasIso.optString(i, "")
                // ISO timestamps sort as plain strings, so comparing against the first 13
                // characters ("YYYY-MM-DDTHH") drops every hour before the current one. The
                // current hour itself is kept.
                if (inicioBloque.isNotEmpty() && fecha < inicioBloque.substring(0, 13)) continue
                horas.add(
                    Hora(
                        iso = fecha,
                        temperaturaC = porHora.enPosicion("temperature_2m", i),
                        probLluvia = porHora.enPosicion("precipitation_probability", i)?.toInt(),
                        lluviaMm = porHora.enPosicion("precipitation", i),
                        codigo = porHora.enPosicion("weather_code", i)?.toInt(),
                        esDeDia = (porHora.enPosicion("is_day", i) ?: 1.0) > 0.5,
                        vientoKmH = porHora.enPosicion("wind_speed_10m", i),
                        rafagaKmH = porHora.enPosicion("wind_gusts_10m", i),
                    )
                )
                // Keeps at most 24 hours, counted from the current hour onward.
                if (horas.size >= 24) break
            }
        }

        val dias = mutableListOf<Dia>()
        val diasIso = diario?.optJSONArray("time")
        if (diario != null && diasIso != null) {
            // Unlike the hourly list, the daily list is neither filtered nor capped.
            for (i in 0 until diasIso.length()) {
                dias.add(
                    Dia(
                        iso = diasIso.optString(i, ""),
                        codigo = diario.enPosicion("weather_code", i)?.toInt(),
                        maxima = diario.enPosicion("temperature_2m_max", i),
                        minima = diario.enPosicion("temperature_2m_min", i),
                        lluviaMm = diario.enPosicion("precipitation_sum", i),
                        probLluvia = diario.enPosicion("precipitation_probability_max", i)?.toInt(),
                        vientoMaxKmH = diario.enPosicion("wind_speed_10m_max", i),
                        rafagaMaxKmH = diario.enPosicion("wind_gusts_10m_max", i),
                    )
                )
            }
        }

        // Hora "HH:mm" del primer día del arreglo [clave].
        fun diaTexto(clave: String): String? =
            diario?.optJSONArray(clave)?.optString(0, "")
                ?.takeIf { it.length >= 16 }?.substring(11, 16)

        // Primer valor del arreglo diario [clave] (el de hoy).
        fun deHoy(clave: String): Double? = diario?.optJSONArray(clave)?.let {
            // Returns null for an empty array or for a first entry that is not numeric, instead of
            // NaN.
            if (it.length() == 0) null else it.optDouble(0, Double.NaN).takeIf { v -> !v.isNaN() }
        }

        // When "current" is missing, each of its fields is null and esDeDia defaults to true. A
        // blank or absent "emitido_utc" becomes null.
        val aqui = ClimaAqui(
            temperaturaC = actual?.optDoubleONull("temperature_2m"),
            sensacionC = actual?.optDoubleONull("apparent_temperature"),
            humedad = actual?.optDoubleONull("relative_humidity_2m")?.toInt(),
            codigo = actual?.optDoubleONull("weather_code")?.toInt(),
            esDeDia = (actual?.optDoubleONull("is_day") ?: 1.0) > 0.5,
            nubes = actual?.optDoubleONull("cloud_cover")?.toInt(),
            presionHPa = actual?.optDoubleONull("pressure_msl"),
            vientoKmH = actual?.optDoubleONull("wind_speed_10m"),
            vientoDe = actual?.optDoubleONull("wind_direction_10m"),
            rafagaKmH = actual?.optDoubleONull("wind_gusts_10m"),
            amanece = diaTexto("sunrise"),
            anochece = diaTexto("sunset"),
            maxima = deHoy("temperature_2m_max"),
            minima = deHoy("temperature_2m_min"),
            momento = System.currentTimeMillis(),
            emitidoUtc = root.optString("emitido_utc", "").ifBlank { null },
            horas = horas,
            dias = dias,
        )
        // The cache and its coordinates are written only after parsing succeeded, so a failed
        // request leaves the previous value in place.
        ultimo = aqui
        ultimaLat = lat
        ultimaLon = lon
        Registro.anotar(
            "clima",
            "clima de acá: ${aqui.temperaturaC}°C, código ${aqui.codigo}"
        )
        aqui
    } catch (e: Exception) {
        // Any exception is caught here, whether it comes from the network, the HTTP status or the
        // JSON, and it is logged by class name and message. A failure returns null and does not
        // touch the cache.
        Registro.anotar("clima", "clima de acá falló: ${e.javaClass.simpleName} ${e.message}")
        null
    }
}
