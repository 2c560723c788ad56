package com.talsafen

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geodesia esferica.
 */
object Geo {

    const val RADIO_TIERRA_KM = 6371.0

    /** Puntos del arco de gran circulo entre dos puntos, en [pasos] tramos. */
    fun arco(lat1: Double, lon1: Double, lat2: Double, lon2: Double,
             pasos: Int = 64): List<Pair<Double, Double>> {
        val f1 = Math.toRadians(lat1); val l1 = Math.toRadians(lon1)
        val f2 = Math.toRadians(lat2); val l2 = Math.toRadians(lon2)
        // Central angle in radians; the clamp keeps rounding just above 1 from making asin return
        // NaN.
        val delta = 2 * asin(sqrt(
            sin((f2 - f1) / 2).pow(2) + cos(f1) * cos(f2) * sin((l2 - l1) / 2).pow(2)
        ).coerceAtMost(1.0))
        // With coincident points sin(delta) is zero and the weights below would divide by it, so
        // only the endpoints are returned.
        if (delta < 1e-9 || pasos < 1) return listOf(lat1 to lon1, lat2 to lon2)
        // Yields pasos + 1 points, with both ends included.
        return (0..pasos).map { i ->
            val f = i.toDouble() / pasos
            // Spherical interpolation weights: f = 0 gives the first point, f = 1 the second.
            val A = sin((1 - f) * delta) / sin(delta)
            val B = sin(f * delta) / sin(delta)
            val x = A * cos(f1) * cos(l1) + B * cos(f2) * cos(l2)
            val y = A * cos(f1) * sin(l1) + B * cos(f2) * sin(l2)
            val z = A * sin(f1) + B * sin(f2)
            Math.toDegrees(atan2(z, sqrt(x * x + y * y))) to Math.toDegrees(atan2(y, x))
        }
    }

    /** Destino al viajar [distKm] desde un punto con un rumbo (grandes
     *  circulos). */
    fun destino(lat: Double, lon: Double, rumbo: Double, distKm: Double): Pair<Double, Double> {
        val d = distKm / RADIO_TIERRA_KM
        val br = Math.toRadians(rumbo)
        val f = Math.toRadians(lat); val l = Math.toRadians(lon)
        val f2 = asin(sin(f) * cos(d) + cos(f) * sin(d) * cos(br))
        val l2 = l + atan2(sin(br) * sin(d) * cos(f), cos(d) - sin(f) * sin(f2))
        // Wraps longitude into [-180, 180); 190 becomes (730 % 360) - 180 = -170.
        return Math.toDegrees(f2) to ((Math.toDegrees(l2) + 540) % 360 - 180)
    }

    /** Distancia por la superficie de la Tierra (haversine), en km. */
    fun distanciaKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val f1 = Math.toRadians(lat1); val f2 = Math.toRadians(lat2)
        val df = Math.toRadians(lat2 - lat1); val dl = Math.toRadians(lon2 - lon1)
        val a = sin(df / 2).pow(2) + cos(f1) * cos(f2) * sin(dl / 2).pow(2)
        return 2 * RADIO_TIERRA_KM * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Rumbo geodesico inicial (0–360, norte=0) de un punto a otro. */
    fun rumboInicial(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val f1 = Math.toRadians(lat1); val f2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = cos(f2) * sin(dl)
        val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl)
        // atan2 gives -180..180; shifting and wrapping maps -90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** La rosa de los vientos de dieciseis rumbos, en el idioma activo. */
    private val ROSA = intArrayOf(
        R.string.rosa_n, R.string.rosa_nne, R.string.rosa_ne,
        R.string.rosa_ene, R.string.rosa_e, R.string.rosa_ese, R.string.rosa_se,
        R.string.rosa_sse, R.string.rosa_s, R.string.rosa_ssw, R.string.rosa_sw,
        R.string.rosa_wsw, R.string.rosa_w, R.string.rosa_wnw, R.string.rosa_nw,
        R.string.rosa_nnw
    )

    fun rosa(grados: Double): String {
        // Normalizes negative angles, then takes one point per 22.5°; 350° rounds to 16, which
        // wraps to 0 (north), and -10° also lands at 350°.
        val i = Math.round(((grados % 360) + 360) % 360 / 22.5).toInt() % 16
        return Textos.de(ROSA[i])
    }

    /**
     * The equator counts as north, and the prime meridian counts as east.
     */
    fun latEnLetras(lat: Double): String =
        Textos.de(if (lat >= 0) R.string.lat_norte else R.string.lat_sur)

    fun lonEnLetras(lon: Double): String =
        Textos.de(if (lon >= 0) R.string.lon_este else R.string.lon_oeste)

    /**
     * Distancia al horizonte desde esa altura (en metros), en km.
     */
    fun horizonteKm(alturaM: Double): Double =
        3.57 * sqrt(alturaM)

    /**
     * ¿De dia en el piso? Hora solar aproximada (UTC + longitud/15):
     * de dia entre las 6:30 y las 19:30.
     */
    fun esDeDia(utcHoras: Double, lon: Double): Boolean {
        // Wraps the solar hour into [0, 24); UTC 2 at longitude -60 gives -2, which becomes 22.
        val solar = (((utcHoras + lon / 15) % 24) + 24) % 24
        return solar >= 6.5 && solar < 19.5
    }
}
