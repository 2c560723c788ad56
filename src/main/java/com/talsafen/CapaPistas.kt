package com.talsafen

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Pistas de los aeródromos en vista al acercarse:
 *
 * - A partir de zoom 11 se dibuja el asfalto, con un ancho que crece
 *   con el zoom.
 * - Desde zoom 12.5 se agregan los números de cabecera y desde 13 el
 *   eje central discontinuo.
 *
 * Solo dibuja — los que interactúan con el piloto son los [Aeropuerto]
 * de otra capa.
 */
class CapaPistas(private val esDia: () -> Boolean) : Overlay() {

    /**
     * A BUTT cap keeps the runway stroke from extending past its two ends.
     */
    private val asfalto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val eje = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f
        pathEffect = DashPathEffect(floatArrayOf(9f, 9f), 0f)
    }
    private val numero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 26f; textAlign = Paint.Align.CENTER
        typeface = Typeface.MONOSPACE
    }
    private val puntoA = Point()
    private val puntoB = Point()
    private val geo = GeoPoint(0.0, 0.0)

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        // Nothing is drawn on the shadow pass or before the airports are loaded.
        if (sombra || !Aeropuertos.cargado) return
        val z = mapa.zoomLevelDouble
        if (z < ZOOM_ASFALTO) return

        val dia = esDia()
        asfalto.color = if (dia) 0xFF5A6470.toInt() else 0xFFC8D2DC.toInt()
        eje.color = if (dia) 0xFFDCE9F2.toInt() else 0xFF3A424C.toInt()
        numero.color = if (dia) 0xFF1B3A52.toInt() else 0xFFC8D2DC.toInt()

        // Ancho de la pista en pixeles, creciendo con el zoom.
        asfalto.strokeWidth = ((z - ZOOM_ASFALTO).toFloat() * 3.2f + 2f).coerceIn(2f, 26f)
        val conNumeros = z >= ZOOM_NUMERO

        val v = mapa.boundingBox
        // Margen sur/norte/oeste/este para pedir/dibujar un poco afuera.
        val m = 0.2
        val enCaja = Aeropuertos.enCaja(
            v.latSouth - m, v.latNorth + m, v.lonWest - m, v.lonEast + m,
        )
        val proy = mapa.projection

        for (ap in enCaja) {
            val pistas = Aeropuertos.pistasDe(ap.icao)
            for (p in pistas) {
                val cabA = p.a; val cabB = p.b
                val laA = cabA.lat; val loA = cabA.lon
                val laB = cabB.lat; val loB = cabB.lon
                // A runway with any end missing coordinates is skipped entirely.
                if (laA == null || loA == null || laB == null || loB == null)
                    continue
                geo.latitude = laA; geo.longitude = loA
                proy.toPixels(geo, puntoA)
                geo.latitude = laB; geo.longitude = loB
                proy.toPixels(geo, puntoB)
                val ax = puntoA.x.toFloat(); val ay = puntoA.y.toFloat()
                val bx = puntoB.x.toFloat(); val by = puntoB.y.toFloat()
                canvas.drawLine(ax, ay, bx, by, asfalto)
                // The dashed centerline is drawn over the same segment as the asphalt.
                if (z >= ZOOM_EJE) canvas.drawLine(ax, ay, bx, by, eje)
                if (conNumeros) {
                    // Each end gets its own id, placed at that end and facing the opposite one.
                    numeroEnCabecera(canvas, cabA.id, ax, ay, bx, by)
                    numeroEnCabecera(canvas, cabB.id, bx, by, ax, ay)
                }
            }
        }
    }

    /** Dibuja el número de una cabecera sobre la pista, orientado a ella. */
    private fun numeroEnCabecera(
        canvas: Canvas, id: String, desdeX: Float, desdeY: Float,
        haciaX: Float, haciaY: Float,
    ) {
        if (id.isBlank()) return
        val dx = haciaX - desdeX; val dy = haciaY - desdeY
        val largo = sqrt(dx * dx + dy * dy)
        // Runways shorter than 24 px on screen get no numbers.
        if (largo < 24f) return
        // The label sits 22 px in from the threshold. On a 100 px runway, f = 0.22.
        val f = 22f / largo
        val tx = desdeX + dx * f; val ty = desdeY + dy * f
        // Subtracting 90° aligns the text's vertical axis with the runway direction on screen.
        val grados = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat() - 90f
        canvas.save()
        canvas.rotate(grados, tx, ty)
        // After rotating, +9 moves the baseline 9 px further along the runway, toward the far end.
        canvas.drawText(id, tx, ty + 9f, numero)
        canvas.restore()
    }

    companion object {
        private const val ZOOM_ASFALTO = 11.0
        private const val ZOOM_EJE = 13.0
        private const val ZOOM_NUMERO = 12.5
    }
}
