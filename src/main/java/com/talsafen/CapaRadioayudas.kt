package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Capa de radioayudas del mapa: NDBs (círculo punteado) y VOR/DME (hexágono, con cuadro si lleva DME),
 * con el identificativo. Se muestran a partir de zoom 7.
 *
 * [visible] y [esDia] se evalúan en cada repintado para que los toggles y el cambio de tema se apliquen
 * sin reconstruir el overlay.
 */
class CapaRadioayudas(
    private val visible: () -> Boolean,
    private val esDia: () -> Boolean,
) : Overlay() {

    private val trazo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val punteado = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.8f
        pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
    }
    private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f; typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER
    }
    private val fondoLetra = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    // Reutilizados para no asignar en cada repintado.
    private val punto = GeoPoint(0.0, 0.0)
    private val enPantalla = Point()

    override fun draw(lienzo: Canvas, mapa: MapView, sombra: Boolean) {
        // Returning on the shadow pass makes each aid draw only once per frame.
        if (sombra || !visible() || !Radioayudas.cargado) return
        // Demasiado alejado no se dibujan.
        if (mapa.zoomLevelDouble < 7.0) return

        val caja = mapa.boundingBox ?: return
        val proyeccion = mapa.projection
        val dia = esDia()
        val azul = if (dia) Color.argb(190, 20, 80, 130) else Color.argb(200, 120, 190, 240)
        val fondo = if (dia) Color.argb(170, 255, 255, 255) else Color.argb(150, 6, 14, 26)
        // The shared paints are recoloured on every redraw, so a theme change shows on the next
        // frame.
        trazo.color = azul; punteado.color = azul; letra.color = azul
        fondoLetra.color = fondo

        val lista = Radioayudas.enCaja(caja.latSouth, caja.latNorth, caja.lonWest, caja.lonEast, 40)
        for (r in lista) {
            punto.setCoords(r.lat, r.lon)
            proyeccion.toPixels(punto, enPantalla)
            val x = enPantalla.x.toFloat()
            val y = enPantalla.y.toFloat()
            // Skips aids whose centre lies more than 60 px outside the view; the margin keeps
            // icons and labels that straddle an edge from vanishing early.
            if (x < -60 || y < -60 || x > mapa.width + 60 || y > mapa.height + 60) continue

            if (r.esNdb) {
                lienzo.drawCircle(x, y, 9f, punteado)
                lienzo.drawCircle(x, y, 2.5f, trazo)
            } else {
                dibujarHexagono(lienzo, x, y, 11f)
                // A 13 px half-side square encloses the 11 px hexagon with a 2 px gap.
                if (r.tieneDme) lienzo.drawRect(x - 13f, y - 13f, x + 13f, y + 13f, trazo)
            }

            // Identificativo, sobre un fondo en color del tema.
            val medioAncho = letra.measureText(r.ident) / 2
            // The box runs from y+15 to y+36, and the 22 px text sits on a baseline at y+31. Half
            // the measured width goes each side of x, plus 3 px of padding.
            lienzo.drawRect(x - medioAncho - 3f, y + 15f, x + medioAncho + 3f, y + 36f, fondoLetra)
            lienzo.drawText(r.ident, x, y + 31f, letra)
        }
    }

    /** Hexágono de radio [r] centrado en ([x], [y]); los vértices van cada 60°, el primero arriba. */
    private fun dibujarHexagono(lienzo: Canvas, x: Float, y: Float, r: Float) {
        val ruta = Path()
        for (i in 0 until 6) {
            // Subtracting 90° puts vertex 0 straight up, because screen y grows downward. For
            // example, i=0 gives (x, y−r).
            val ang = Math.toRadians(60.0 * i - 90.0)
            val px = x + cos(ang).toFloat() * r
            val py = y + sin(ang).toFloat() * r
            if (i == 0) ruta.moveTo(px, py) else ruta.lineTo(px, py)
        }
        ruta.close()
        lienzo.drawPath(ruta, trazo)
    }
}
