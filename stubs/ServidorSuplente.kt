// Servidor SUPLENTE de los servidores de la app, para probarla en esta máquina (127.0.0.1).
//
// Reemplaza a los seis servidores de los `BASE` de la app, que acá no existen:
//   servidor.example/clima/       ruta (pronóstico de la ruta, Clima.kt), aqui (clima de acá,
//                                 ClimaLocal.kt), nubes (foto de nubes, Nubes.kt)
//   vuelos-servicio.example       clima/vuelo?n= (búsqueda de vuelos, BuscarVuelo.kt)
//   planos.example                clima/plano (plano PLAN1 del aeropuerto, Planos.kt)
//   sitio.example/datos/          manifiesto.json y sus archivos (Datos.kt)
//   recorridos.example            clima/subir (recorridos en gzip, Envio.kt)
// Cada respuesta se calcula del pedido: el tiempo sale de un modelo inventado pero coherente
// (campos suaves de lugar y hora, el sol calculado de verdad), los vuelos de stubs/vuelos.tsv,
// los planos de las pistas de pistas.tsv, los datos de la carpeta que se le da. No es el tiempo
// real: es para que la app tenga a quién preguntar. Solo usa el JDK (com.sun.net.httpserver).
package com.talsafen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * El suplente: [datos] es la carpeta que se sirve en /datos/, [subidas] donde quedan los
 * recorridos subidos, [assets] la carpeta con aeropuertos.tsv y pistas.tsv (los de la app),
 * [vuelos] la tabla de vuelos. Puerto 0 = uno libre cualquiera.
 */
class ServidorSuplente(
    puerto: Int = 0,
    val datos: File = File("src/main/assets"),
    val subidas: File = File("target/subidas"),
    val assets: File = File("src/main/assets"),
    val vuelos: File = File("stubs/vuelos.tsv"),
) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)

    /** La dirección para `talsafen.servidor`, p. ej. "http://127.0.0.1:8080". */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        atender("/clima/ruta") { q, _ -> Respuesta(json(ruta(q))) }
        atender("/clima/aqui") { q, _ -> Respuesta(json(aqui(q.num("lat"), q.num("lon")))) }
        atender("/clima/nubes") { q, _ -> nubes(q) }
        atender("/clima/vuelo") { q, _ -> Respuesta(json(vuelo(q["n"] ?: ""))) }
        atender("/clima/plano") { q, _ -> plano(q) }
        atender("/clima/subir") { _, x -> subir(x) }
        atender("/datos/") { _, x -> datos(x.requestURI.path.removePrefix("/datos/")) }
    }

    fun arrancar(): ServidorSuplente = apply { http.start() }
    fun parar() = http.stop(0)

    private class Respuesta(val cuerpo: ByteArray, val codigo: Int = 200,
                            val tipo: String = "application/json; charset=utf-8", val cabeceras: Map<String, String> = emptyMap()) {
        constructor(texto: String, codigo: Int = 200, tipo: String = "application/json; charset=utf-8") :
            this(texto.toByteArray(), codigo, tipo)
    }

    private fun atender(camino: String, h: (Map<String, String>, HttpExchange) -> Respuesta) =
        http.createContext(camino) { x ->
            val r = try {
                h(consulta(x.requestURI.rawQuery), x)
            } catch (e: IllegalArgumentException) {
                Respuesta("pedido mal formado: ${e.message}\n", 400, "text/plain")
            } catch (e: Exception) {
                Respuesta("falló: $e\n", 500, "text/plain")
            }
            x.responseHeaders.add("Content-Type", r.tipo)
            r.cabeceras.forEach { (k, v) -> x.responseHeaders.add(k, v) }
            x.sendResponseHeaders(r.codigo, if (r.cuerpo.isEmpty()) -1 else r.cuerpo.size.toLong())
            x.responseBody.use { it.write(r.cuerpo) }
            println("${x.requestMethod} ${x.requestURI} → ${r.codigo} (${r.cuerpo.size} B)")
        }

    private fun consulta(q: String?): Map<String, String> = q.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun Map<String, String>.num(k: String): Double =
        this[k]?.toDoubleOrNull() ?: throw IllegalArgumentException("falta $k")

    // ── /clima/ruta ─────────────────────────────────────────────────────

    private fun ruta(q: Map<String, String>): Map<String, Any?> {
        val desde = q["desde"] ?: throw IllegalArgumentException("falta desde")
        val hasta = q["hasta"] ?: throw IllegalArgumentException("falta hasta")
        val salida = runCatching { Instant.parse(q["salida"]) }.getOrElse { throw IllegalArgumentException("salida") }
        val minutos = q.num("duracion").toLong()
        val (lat1, lon1, lat2, lon2) = listOf(q.num("lat1"), q.num("lon1"), q.num("lat2"), q.num("lon2"))
        val ahora = Instant.now()
        val dias = Duration.between(ahora, salida).toMinutes() / 1440.0
        // Un punto cada 45 minutos de vuelo, entre 3 y 12, por el círculo máximo.
        val n = (minutos / 45 + 2).toInt().coerceIn(3, 12)
        val puntos = (0 until n).map { i ->
            val f = i / (n - 1.0)
            val (la, lo) = intermedio(lat1, lon1, lat2, lon2, f)
            val hora = salida.plusSeconds((minutos * 60 * f).toLong())
            val t = Tiempo(la, lo, hora)
            // Más allá de 16 días no hay pronóstico.
            val sin = Duration.between(ahora, hora).toDays() > 16
            mapOf("lat" to r(la, 3), "lon" to r(lo, 3), "hora_utc" to HORA_UTC.format(hora), "sin_pronostico" to sin) +
                if (sin) emptyMap() else mapOf(
                    "niveles" to listOf(
                        mapOf("hPa" to 250, "viento_kmh" to r(t.viento250), "viento_de" to r(t.viento250De, 0), "temp_c" to r(t.temp250)),
                        mapOf("hPa" to 500, "viento_kmh" to r(t.viento250 * 0.55), "viento_de" to r(t.viento250De - 15, 0), "temp_c" to r(t.tempC - 33)),
                    ),
                    "congelamiento_m" to (t.tempC / 6.5 * 1000).coerceAtLeast(0.0).roundToInt() / 50 * 50,
                    "cape" to t.cape,
                    "superficie" to mapOf("nubes_pct" to t.nubes, "temp_c" to r(t.tempC)),
                )
        }
        return mapOf(
            "generado_utc" to ahora.truncatedTo(ChronoUnit.SECONDS).toString(),
            "vuelo" to mapOf("desde" to desde, "hasta" to hasta, "salida" to salida.toString(), "duracion_min" to minutos),
            "dias_hasta_el_vuelo" to r(dias),
            "aviso" to if (dias > 16) "El vuelo es en ${dias.toInt()} días: todavía no hay pronóstico para la ruta" else null,
            "ruta" to puntos,
            "aeropuertos" to mapOf(desde to aerodromo(desde, lat1, lon1, ahora), hasta to aerodromo(hasta, lat2, lon2, ahora)),
        )
    }

    /** METAR de la última media hora y TAF de 24 horas, en su notación, de los mismos valores. */
    private fun aerodromo(icao: String, lat: Double, lon: Double, ahora: Instant): Map<String, Any?> {
        val obs = ahora.truncatedTo(ChronoUnit.HOURS).plusSeconds(if (ahora.atZone(ZoneOffset.UTC).minute >= 30) 1800 else 0)
        val t = Tiempo(lat, lon, obs)
        val desde = obs.truncatedTo(ChronoUnit.HOURS).plusSeconds(3600)
        val horas = (0 until 24).map { Tiempo(lat, lon, desde.plusSeconds(3600L * it)) }
        val max = horas.maxBy { it.tempC }; val min = horas.minBy { it.tempC }
        val cambio = horas[12]
        fun dh(i: Instant) = DIA_HORA.format(i)
        val taf = "TAF $icao ${DIA_HORA_MIN.format(obs)}Z ${dh(desde)}/${dh(desde.plusSeconds(86_400))} ${t.grupos()}" +
            " BECMG ${dh(cambio.t)}/${dh(cambio.t.plusSeconds(7200))} ${cambio.grupos()}" +
            " TX${temp(max.tempC)}/${dh(max.t)}Z TN${temp(min.tempC)}/${dh(min.t)}Z"
        return mapOf(
            "metar" to mapOf(
                "nombre" to (aeropuertos()[icao] ?: icao), "crudo" to "METAR $icao ${DIA_HORA_MIN.format(obs)}Z ${t.grupos()} " +
                    "${temp(t.tempC)}/${temp(t.rocio)} Q${t.presion} NOSIG",
                "observado_utc" to obs.toString(), "categoria" to t.categoria, "temp_c" to t.tempC.roundToInt(),
                "viento_de" to t.vientoDe, "viento_kt" to t.vientoKt, "visibilidad_m" to if (t.visibilidadM >= 9999) 10_000 else t.visibilidadM,
                "visibilidad_o_mas" to (t.visibilidadM >= 9999), "qnh_hpa" to t.presion,
            ),
            "taf" to mapOf("crudo" to taf, "emitido_utc" to obs.toString()),
        )
    }

    private fun temp(c: Double) = c.roundToInt().let { (if (it < 0) "M" else "") + "%02d".format(abs(it)) }

    // ── /clima/aqui ─────────────────────────────────────────────────────

    /** Como lo da un servicio de pronóstico: ahora, hora por hora desde el comienzo del día,
     *  siete días; horas locales del huso náutico del lugar (la longitud / 15). */
    private fun aqui(lat: Double, lon: Double): Map<String, Any?> {
        val huso = ZoneOffset.ofHours((lon / 15).roundToInt().coerceIn(-12, 14))
        val ahora = Instant.now()
        val hoy = ahora.atOffset(huso).toLocalDate()
        val cur = Tiempo(lat, lon, ahora)
        val horas = (0 until 48).map { Tiempo(lat, lon, hoy.atStartOfDay().toInstant(huso).plusSeconds(3600L * it)) }
        val dias = (0 until 7).map { d -> (0 until 24).map { Tiempo(lat, lon, hoy.plusDays(d.toLong()).atStartOfDay().toInstant(huso).plusSeconds(3600L * it)) } }
        fun local(i: Instant) = LOCAL.format(i.atOffset(huso))
        fun sol(d: LocalDate, sale: Boolean) = salidaPuesta(lat, lon, d, sale)?.let { LOCAL.format(it.atOffset(huso)) }
        return mapOf(
            "latitude" to lat, "longitude" to lon, "utc_offset_seconds" to huso.totalSeconds,
            "emitido_utc" to ahora.truncatedTo(ChronoUnit.MINUTES).toString(),
            "current" to mapOf(
                "time" to local(ahora.truncatedTo(ChronoUnit.MINUTES)), "temperature_2m" to r(cur.tempC),
                "apparent_temperature" to r(cur.tempC - cur.vientoKmh * 0.07), "relative_humidity_2m" to cur.humedad,
                "weather_code" to cur.codigo, "is_day" to if (cur.elevacionSol > 0) 1 else 0, "cloud_cover" to cur.nubes,
                "pressure_msl" to cur.presion, "wind_speed_10m" to r(cur.vientoKmh), "wind_direction_10m" to cur.vientoDe,
                "wind_gusts_10m" to r(cur.rachasKmh),
            ),
            "hourly" to mapOf(
                "time" to horas.map { local(it.t) }, "temperature_2m" to horas.map { r(it.tempC) },
                "precipitation_probability" to horas.map { it.probLluvia }, "precipitation" to horas.map { r(it.lluviaMm) },
                "weather_code" to horas.map { it.codigo }, "is_day" to horas.map { if (it.elevacionSol > 0) 1 else 0 },
                "wind_speed_10m" to horas.map { r(it.vientoKmh) }, "wind_gusts_10m" to horas.map { r(it.rachasKmh) },
            ),
            "daily" to mapOf(
                "time" to (0 until 7).map { hoy.plusDays(it.toLong()).toString() },
                "weather_code" to dias.map { d -> d.maxOf { it.codigo } },
                "temperature_2m_max" to dias.map { d -> r(d.maxOf { it.tempC }) },
                "temperature_2m_min" to dias.map { d -> r(d.minOf { it.tempC }) },
                "precipitation_sum" to dias.map { d -> r(d.sumOf { it.lluviaMm }) },
                "precipitation_probability_max" to dias.map { d -> d.maxOf { it.probLluvia } },
                "wind_speed_10m_max" to dias.map { d -> r(d.maxOf { it.vientoKmh }) },
                "wind_gusts_10m_max" to dias.map { d -> r(d.maxOf { it.rachasKmh }) },
                "sunrise" to (0 until 7).map { sol(hoy.plusDays(it.toLong()), true) },
                "sunset" to (0 until 7).map { sol(hoy.plusDays(it.toLong()), false) },
            ),
        )
    }

    // ── /clima/nubes ────────────────────────────────────────────────────

    /** La nubosidad del modelo en la caja de los dos aeropuertos (con margen), la ruta encima. */
    private fun nubes(q: Map<String, String>): Respuesta {
        val lat1 = q.num("lat1"); val lon1 = q.num("lon1"); val lat2 = q.num("lat2")
        // La longitud de llegada, del mismo lado del antimeridiano que la de salida.
        val lon2 = lon1 + ((q.num("lon2") - lon1 + 540) % 360 - 180)
        val margen = 2 + 0.1 * maxOf(abs(lat2 - lat1), abs(lon2 - lon1))
        val sur = (minOf(lat1, lat2) - margen).coerceAtLeast(-89.0); val norte = (maxOf(lat1, lat2) + margen).coerceAtMost(89.0)
        val oeste = minOf(lon1, lon2) - margen; val este = maxOf(lon1, lon2) + margen
        val ancho = 640
        val alto = (ancho * (norte - sur) / ((este - oeste) * cos(Math.toRadians((sur + norte) / 2)))).roundToInt().coerceIn(160, 960)
        val hora = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val img = BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until alto) for (x in 0 until ancho) {
            val n = nubesPct(norte - (y + 0.5) / alto * (norte - sur), oeste + (x + 0.5) / ancho * (este - oeste), hora) / 100.0 * 0.85
            fun canal(fondo: Int) = (fondo + (235 - fondo) * n).toInt()
            img.setRGB(x, y, (canal(0x0B) shl 16) or (canal(0x12) shl 8) or canal(0x20))
        }
        fun px(lat: Double, lon: Double) = ((lon - oeste) / (este - oeste) * ancho).toInt() to ((norte - lat) / (norte - sur) * alto).toInt()
        val g = img.createGraphics()
        g.color = Color(0xFF, 0xA0, 0x30); g.stroke = BasicStroke(2f)
        val camino = (0..32).map { intermedio(lat1, lon1, lat2, q.num("lon2"), it / 32.0) }
            .map { (la, lo) -> px(la, lon1 + ((lo - lon1 + 540) % 360 - 180)) }
        camino.zipWithNext { a, b -> g.drawLine(a.first, a.second, b.first, b.second) }
        listOf(camino.first(), camino.last()).forEach { g.fillOval(it.first - 4, it.second - 4, 9, 9) }
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        return Respuesta(png, tipo = "image/png", cabeceras = mapOf("X-Producto" to "nubes", "X-Hora-UTC" to hora.toString()))
    }

    // ── /clima/vuelo ────────────────────────────────────────────────────

    /** Las etapas del número en la tabla (NUMERO, DESDE, HASTA, SALE_UTC, LLEGA_UTC por fila). */
    private fun vuelo(n: String): Map<String, Any?> {
        val limpio = n.uppercase().filter { it.isLetterOrDigit() }
        val filas = vuelos.readLines().map { it.split('\t') }.filter { it.size >= 5 && it[0] == limpio }
        if (filas.isEmpty()) return mapOf("encontrado" to false, "vuelo" to limpio)
        return mapOf(
            "encontrado" to true, "vuelo" to limpio, "fuente" to "suplente: ${vuelos.name}", "registros" to filas.size,
            "tramos" to filas.map { mapOf("desde" to it[1], "hasta" to it[2], "sale_utc" to it[3], "llega_utc" to it[4], "veces" to 1) },
        )
    }

    // ── /clima/plano ────────────────────────────────────────────────────

    /** El plano PLAN1 con las pistas del aeropuerto en pistas.tsv, cada una una línea de cabecera
     *  a cabecera; 404 si no tiene ninguna. */
    private fun plano(q: Map<String, String>): Respuesta {
        val icao = q["icao"]?.uppercase() ?: throw IllegalArgumentException("falta icao")
        val lat = q.num("lat"); val lon = q.num("lon")
        val pistas = File(assets, "pistas.tsv").readLines().map { it.split('\t') }.filter { it.size >= 11 && it[0] == icao }
        if (pistas.isEmpty()) return Respuesta("sin pistas para $icao\n", 404, "text/plain")
        val piezas = pistas.map { c ->
            val largoKm = (c[9].toDoubleOrNull() ?: 6000.0) * 0.0003048
            val rumbo = c[4].toDoubleOrNull() ?: (c[1].takeWhile(Char::isDigit).toIntOrNull() ?: 9) * 10.0
            // Sin coordenadas de las cabeceras, la pista pasa por el centro del aeropuerto.
            val a = c[2].toDoubleOrNull()?.let { la -> c[3].toDoubleOrNull()?.let { la to it } } ?: destino(lat, lon, rumbo + 180, largoKm / 2)
            val b = c[6].toDoubleOrNull()?.let { la -> c[7].toDoubleOrNull()?.let { la to it } } ?: destino(lat, lon, rumbo, largoKm / 2)
            "${c[1]}/${c[5]}" to listOf(a, b)
        }
        val buf = ByteBuffer.allocate(16 + piezas.sumOf { 5 + it.first.toByteArray().size + 8 * it.second.size }).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("PLAN1".toByteArray()).put(0).putShort(piezas.size.toShort()).putInt((lat * 1e6).roundToInt()).putInt((lon * 1e6).roundToInt())
        for ((nombre, puntos) in piezas) {
            val b = nombre.toByteArray()
            buf.put(1).put(0).put(b.size.toByte()).put(b).putShort(puntos.size.toShort())
            puntos.forEach { (la, lo) -> buf.putInt((lo * 1e6).roundToInt()).putInt((la * 1e6).roundToInt()) }
        }
        return Respuesta(buf.array(), tipo = "application/octet-stream")
    }

    // ── /datos/ ─────────────────────────────────────────────────────────

    private fun archivosDeDatos() = datos.listFiles().orEmpty()
        .filter { it.isFile && !it.name.startsWith(".") && it.name.all { c -> c.isLetterOrDigit() || c in ".-_" } }.sortedBy { it.name }

    /** El manifiesto (sha256 de cada archivo de la carpeta; `generado` = el cambio más nuevo), o un archivo. */
    private fun datos(nombre: String): Respuesta {
        val archivos = archivosDeDatos()
        if (nombre == "manifiesto.json") {
            val generado = Instant.ofEpochMilli(archivos.maxOfOrNull { it.lastModified() } ?: 0L).truncatedTo(ChronoUnit.SECONDS)
            return Respuesta(json(mapOf("generado" to generado.toString(), "archivos" to archivos.associate { f ->
                val bytes = f.readBytes()
                f.name to mapOf("sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
                    "bytes" to bytes.size, "filas" to if (f.name.endsWith(".tsv")) bytes.count { it == '\n'.code.toByte() } else 0)
            })))
        }
        val f = archivos.firstOrNull { it.name == nombre } ?: return Respuesta("no está: $nombre\n", 404, "text/plain")
        return Respuesta(f.readBytes(), tipo = "application/octet-stream")
    }

    // ── /clima/subir ────────────────────────────────────────────────────

    /** Guarda el gzip tal como llegó, si es un gzip con CSV adentro. */
    private fun subir(x: HttpExchange): Respuesta {
        if (x.requestMethod != "POST") return Respuesta("solo POST\n", 405, "text/plain")
        val gz = x.requestBody.readBytes()
        val filas = runCatching { GZIPInputStream(gz.inputStream()).bufferedReader().readLines().size }
            .getOrElse { return Respuesta("no es gzip\n", 400, "text/plain") }
        subidas.mkdirs()
        val archivo = File(subidas, "recorrido-${ARCHIVO.format(LocalDateTime.now(ZoneOffset.UTC))}-${subidas.list().orEmpty().size + 1}.csv.gz")
        archivo.writeBytes(gz)
        return Respuesta("guardado ${archivo.name} · $filas filas\n", tipo = "text/plain")
    }

    // ── aeropuertos de la app, para el nombre del METAR ─────────────────

    private fun aeropuertos(): Map<String, String> = File(assets, "aeropuertos.tsv").takeIf { it.exists() }?.readLines()
        ?.map { it.split('\t') }?.filter { it.size >= 3 }?.associate { it[0] to it[2] } ?: emptyMap()

    companion object {
        private val HORA_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'").withZone(ZoneOffset.UTC)
        private val DIA_HORA = DateTimeFormatter.ofPattern("ddHH").withZone(ZoneOffset.UTC)
        private val DIA_HORA_MIN = DateTimeFormatter.ofPattern("ddHHmm").withZone(ZoneOffset.UTC)
        private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        private val ARCHIVO = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    }
}

/** Redondeo a [d] decimales. */
private fun r(v: Double, d: Int = 1): Double = Math.round(v * Math.pow(10.0, d.toDouble())) / Math.pow(10.0, d.toDouble())

/** JSON de mapas, listas, textos, números, booleanos y null. */
private fun json(v: Any?): String = when (v) {
    null -> "null"
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
    is List<*> -> v.joinToString(",", "[", "]") { json(it) }
    is String -> v.map { c -> when { c == '"' || c == '\\' -> "\\$c"; c < ' ' -> "\\u%04x".format(c.code); else -> "$c" } }
        .joinToString("", "\"", "\"")
    is Double -> if (v.isNaN() || v.isInfinite()) "null" else v.toString()
    else -> v.toString()
}

// ── geometría y sol ─────────────────────────────────────────────────────

/** El punto a la fracción [f] del círculo máximo entre dos puntos. */
private fun intermedio(lat1: Double, lon1: Double, lat2: Double, lon2: Double, f: Double): Pair<Double, Double> {
    val p1 = Math.toRadians(lat1); val l1 = Math.toRadians(lon1); val p2 = Math.toRadians(lat2); val l2 = Math.toRadians(lon2)
    val d = 2 * asin(sqrt(sin((p2 - p1) / 2).let { it * it } + cos(p1) * cos(p2) * sin((l2 - l1) / 2).let { it * it }))
    if (d < 1e-9) return lat1 to lon1
    val a = sin((1 - f) * d) / sin(d); val b = sin(f * d) / sin(d)
    val x = a * cos(p1) * cos(l1) + b * cos(p2) * cos(l2)
    val y = a * cos(p1) * sin(l1) + b * cos(p2) * sin(l2)
    val z = a * sin(p1) + b * sin(p2)
    return Math.toDegrees(atan2(z, sqrt(x * x + y * y))) to Math.toDegrees(atan2(y, x))
}

/** El punto a [km] de (lat, lon) con rumbo [rumbo]. */
private fun destino(lat: Double, lon: Double, rumbo: Double, km: Double): Pair<Double, Double> {
    val d = km / 6371.0; val p = Math.toRadians(lat); val t = Math.toRadians(rumbo)
    val p2 = asin(sin(p) * cos(d) + cos(p) * sin(d) * cos(t))
    val l2 = Math.toRadians(lon) + atan2(sin(t) * sin(d) * cos(p), cos(d) - sin(p) * sin(p2))
    return Math.toDegrees(p2) to Math.toDegrees(l2)
}

/** Declinación del sol (radianes) y ecuación del tiempo (minutos) del día del año (NOAA). */
private fun sol(diaDelAnio: Int): Pair<Double, Double> {
    val g = 2 * PI / 365 * (diaDelAnio - 1)
    val ecuacion = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
    val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
        0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
    return decl to ecuacion
}

/** Elevación del sol en grados. */
private fun elevacionSol(lat: Double, lon: Double, t: Instant): Double {
    val u = t.atZone(ZoneOffset.UTC)
    val (decl, ecuacion) = sol(u.dayOfYear)
    val angulo = Math.toRadians(((u.hour * 60 + u.minute) + ecuacion + 4 * lon) / 4 - 180)
    val p = Math.toRadians(lat)
    return Math.toDegrees(asin(sin(p) * sin(decl) + cos(p) * cos(decl) * cos(angulo)))
}

/** Salida (o puesta) del sol del día [d] en (lat, lon); null con día o noche polar. */
private fun salidaPuesta(lat: Double, lon: Double, d: LocalDate, salida: Boolean): Instant? {
    val (decl, ecuacion) = sol(d.dayOfYear)
    val p = Math.toRadians(lat)
    val c = cos(Math.toRadians(90.833)) / (cos(p) * cos(decl)) - Math.tan(p) * Math.tan(decl)
    if (c < -1 || c > 1) return null
    val h = Math.toDegrees(acos(c))
    val minutos = 720 - 4 * (lon + if (salida) h else -h) - ecuacion
    // Se toma el día solar del lugar: con la longitud, el mediodía del lugar cae en su fecha.
    return d.atStartOfDay().toInstant(ZoneOffset.UTC).plusSeconds((minutos * 60).toLong())
}

// ── el modelo del tiempo ────────────────────────────────────────────────

/** Nubosidad en %: dos ondas que se corren con las horas. */
private fun nubesPct(lat: Double, lon: Double, t: Instant): Int {
    val f = Math.toRadians(lat); val l = Math.toRadians(lon); val h = t.epochSecond / 3600.0
    return (50 + 35 * sin(3 * l + 2 * f - h / 17) + 25 * sin(5 * l - 3 * f + h / 29 + 1)).roundToInt().coerceIn(0, 100)
}

/** El tiempo inventado en un lugar y un instante; los mismos datos dan siempre lo mismo. */
private class Tiempo(val lat: Double, val lon: Double, val t: Instant) {
    private val f = Math.toRadians(lat); private val l = Math.toRadians(lon); private val h = t.epochSecond / 3600.0
    private val declGrados = Math.toDegrees(sol(t.atZone(ZoneOffset.UTC).dayOfYear).first)
    val elevacionSol = elevacionSol(lat, lon, t)
    val nubes = nubesPct(lat, lon, t)
    private val horaSolar = ((h + lon / 15) % 24 + 24) % 24
    val tempC = 26 - 0.4 * abs(lat) + 0.3 * declGrados * Math.signum(lat) +
        5 * (1 - nubes / 200.0) * cos(2 * PI * (horaSolar - 15) / 24) + 2 * sin(2 * l + h / 50)
    val humedad = (45 + nubes / 2).coerceAtMost(100)
    val rocio = tempC - (100 - humedad) / 5.0
    val lluviaMm = if (nubes > 75) r((nubes - 75) / 8.0) else 0.0
    val probLluvia = (nubes * 1.2 - 20).roundToInt().coerceIn(0, 100)
    val vientoKmh = 6 + 18 * (0.5 + 0.5 * sin(2 * l - 4 * f + h / 11))
    val vientoDe = ((250 + 70 * sin(l + 3 * f - h / 23)).roundToInt() / 10 * 10 + 360) % 360
    val rachasKmh = vientoKmh * 1.5 + lluviaMm * 3
    val presion = (1013 + 14 * sin(2 * l + 3 * f - h / 31) - lluviaMm * 2).roundToInt()
    val cape = ((tempC - 12) * 110 * nubes / 100 * (if (elevacionSol > 0) 1.2 else 0.6)).roundToInt().coerceAtLeast(0)
    val niebla = tempC - rocio < 1 && vientoKmh < 8
    val codigo = when {
        lluviaMm > 2 && cape > 800 -> 95; lluviaMm > 1.5 -> 65; lluviaMm > 0.5 -> 63; lluviaMm > 0 -> 61
        niebla -> 45; nubes > 87 -> 3; nubes > 50 -> 2; nubes > 15 -> 1; else -> 0
    }
    val visibilidadM = when { niebla -> 400; lluviaMm > 1.5 -> 3000; lluviaMm > 0.5 -> 6000; lluviaMm > 0 -> 8000; humedad > 92 -> 4000; else -> 9999 }
    val vientoKt = (vientoKmh / 1.852).roundToInt()
    /** Base de las nubes en pies: 400 por cada grado entre temperatura y rocío. */
    private val basePies = ((tempC - rocio) * 400).roundToInt().coerceIn(200, 9900) / 100 * 100
    private val capa = when { nubes < 10 -> null; nubes < 25 -> "FEW"; nubes < 50 -> "SCT"; nubes < 88 -> "BKN"; else -> "OVC" }
    val categoria: String get() {
        val techo = if (capa == "BKN" || capa == "OVC") basePies else Int.MAX_VALUE
        return when {
            techo < 500 || visibilidadM < 1600 -> "LIFR"; techo < 1000 || visibilidadM < 4800 -> "IFR"
            techo <= 3000 || visibilidadM <= 8000 -> "MVFR"; else -> "VFR"
        }
    }
    // Viento a 250 hPa: la corriente en chorro en latitudes medias, corrida con la estación.
    val viento250 = 70 + 150 * exp(-((abs(lat) - 35 - declGrados * Math.signum(lat) / 3) / 10).let { it * it }) + 30 * sin(3 * l - h / 40)
    val viento250De = ((265 + 25 * sin(2 * l + 4 * f - h / 37)) % 360 + 360) % 360
    val temp250 = -56 + 16 * exp(-(lat / 22) * (lat / 22)) + 2 * sin(l - h / 60)

    /** Viento, visibilidad, fenómeno y nubes en la notación del METAR/TAF. */
    fun grupos(): String {
        val rachaKt = (rachasKmh / 1.852).roundToInt()
        val viento = if (vientoKt == 0) "00000KT" else "%03d%02d%sKT".format(vientoDe, vientoKt, if (rachaKt - vientoKt >= 10) "G%02d".format(rachaKt) else "")
        val fenomeno = when (codigo) { 95 -> "TSRA"; 65 -> "+RA"; 63 -> "RA"; 61 -> "-RA"; 45 -> "FG"; else -> if (visibilidadM < 5000) "BR" else null }
        val nube = capa?.let { "$it%03d".format(basePies / 100) + if (codigo == 95) "CB" else "" } ?: "NSC"
        if (visibilidadM >= 9999 && fenomeno == null && (capa == null || basePies >= 5000)) return "$viento CAVOK"
        return listOfNotNull(viento, "%04d".format(visibilidadM), fenomeno, nube).joinToString(" ")
    }
}

/** Arranca el suplente: `[puerto=8080] [carpeta de datos=src/main/assets] [carpeta de subidas=target/subidas]
 *  [carpeta con aeropuertos.tsv y pistas.tsv=src/main/assets] [tabla de vuelos=stubs/vuelos.tsv]`. */
fun main(args: Array<String>) {
    val s = ServidorSuplente(
        puerto = args.getOrNull(0)?.toInt() ?: 8080,
        datos = File(args.getOrNull(1) ?: "src/main/assets"),
        subidas = File(args.getOrNull(2) ?: "target/subidas"),
        assets = File(args.getOrNull(3) ?: "src/main/assets"),
        vuelos = File(args.getOrNull(4) ?: "stubs/vuelos.tsv"),
    ).arrancar()
    println("Servidor suplente en ${s.url} · la app: -Dtalsafen.servidor=${s.url}")
}
