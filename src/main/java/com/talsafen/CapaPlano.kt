/*
 * Draws, from zoom 13, the detail plan that Planos.enElPunto finds under the map center, taking
 * integer coordinates scaled by 1e6. Each frame runs two passes over the same pieces: zone fills
 * first, then lines on top. Labels follow from zoom 14. A single Path, Point and GeoPoint are
 * reused for every piece, and puestos collects the rectangles of labels already placed in the
 * current frame.
 */
package com.talsafen

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Plano de detalle del lugar bajo el centro del mapa ([Planos]): dibuja
 * el **relleno** de las zonas y el **trazado** de las líneas, con las
 * referencias de las piezas encima en cuanto el zoom las muestra.
 */
class CapaPlano(private val esDia: () -> Boolean) : Overlay() {

    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val letras = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val bordeLetras = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f; textAlign = Paint.Align.CENTER
        style = Paint.Style.STROKE; strokeWidth = 4f
        typeface = Typeface.DEFAULT_BOLD
    }
    private val camino = Path()
    private val punto = Point()
    private val geo = GeoPoint(0.0, 0.0)
    /**
     * Holds the label boxes placed during one draw; it is cleared at the start of each frame so
     * that old labels never block new ones.
     */
    private val puestos = ArrayList<RectF>(64)

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        if (sombra) return
        val z = mapa.zoomLevelDouble
        if (z < ZOOM_PIEZAS) return
        val centro = mapa.mapCenter
        // The plan is chosen by the center point only, so when the center lies outside every plan
        // nothing is drawn.
        val plano = Planos.enElPunto(centro.latitude, centro.longitude) ?: return
        val dia = esDia()

        // Recorte por pieza contra la vista actual (coordenadas 1e6).
        val v = mapa.boundingBox
        // Scaled by 1e6 and truncated toward zero to match the integer piece bounds, e.g.
        // -34.6037219 becomes -34603721.
        val sur = (v.latSouth * 1e6).toInt(); val norte = (v.latNorth * 1e6).toInt()
        val oeste = (v.lonWest * 1e6).toInt(); val este = (v.lonEast * 1e6).toInt()
        val proy = mapa.projection

        puestos.clear()
        // Dos pasadas: primero los rellenos (debajo), después las líneas.
        for (pasada in 0..1) {
            val rellenos = pasada == 0
            for (p in plano.piezas) {
                // A piece is skipped only when its box lies wholly beyond one edge of the view, so
                // a piece that crosses the view border is still drawn.
                if (p.maxLon < oeste || p.minLon > este || p.maxLat < sur || p.minLat > norte) continue
                // Plataformas, terminales y helipuertos son zonas rellenas; el resto, líneas.
                val esRelleno = p.tipo == Plano.TIPO_PLATAFORMA || p.tipo == Plano.TIPO_TERMINAL || p.tipo == Plano.TIPO_HELIPUERTO
                // Each piece matches exactly one pass: the three fill kinds in pass 0 and every
                // other kind in pass 1. This keeps fills under lines.
                if (esRelleno != rellenos) continue

                // The paints are shared by all pieces, so each line branch sets both color and
                // width, and each fill branch sets the color, before that piece is drawn.
                when (p.tipo) {
                    Plano.TIPO_PISTA -> {
                        linea.color = if (dia) 0xFF5A6470.toInt() else 0xFF8A97AC.toInt()
                        // Runway and taxiway lines get wider from zoom 15.
                        linea.strokeWidth = if (z >= 15) 20f else 11f
                    }
                    Plano.TIPO_RODAJE -> {
                        linea.color = if (dia) 0xFFC8A33C.toInt() else 0xFF8A7430.toInt()
                        linea.strokeWidth = if (z >= 15) 7f else 3.5f
                    }
                    Plano.TIPO_PLATAFORMA -> {
                        relleno.color = if (dia) 0xFFD8D4CB.toInt() else 0xFF1B2432.toInt()
                    }
                    Plano.TIPO_TERMINAL -> {
                        relleno.color = if (dia) 0xFFC7BFAE.toInt() else 0xFF2A3346.toInt()
                    }
                    Plano.TIPO_PUERTA -> {
                        linea.color = if (dia) 0xFF1B5E86.toInt() else 0xFF5FA8D3.toInt()
                        linea.strokeWidth = 4.5f
                    }
                    Plano.TIPO_HELIPUERTO -> {
                        relleno.color = if (dia) 0xFFB9C6CF.toInt() else 0xFF243040.toInt()
                    }
                    Plano.TIPO_MANGA -> {
                        linea.color = if (dia) 0xFF8A97AC.toInt() else 0xFF4A5568.toInt()
                        linea.strokeWidth = 3f
                    }
                    else -> {
                        linea.color = if (dia) 0xFFA9B2BC.toInt() else 0xFF3E4756.toInt()
                        linea.strokeWidth = 2f
                    }
                }

                camino.reset()
                val n = p.lon.size
                for (k in 0 until n) {
                    geo.latitude = p.lat[k] / 1e6
                    geo.longitude = p.lon[k] / 1e6
                    proy.toPixels(geo, punto)
                    if (k == 0) camino.moveTo(punto.x.toFloat(), punto.y.toFloat())
                    else camino.lineTo(punto.x.toFloat(), punto.y.toFloat())
                }
                // Fill pieces are always closed. Line pieces are closed only when p.cerrado is
                // set.
                if (rellenos) {
                    camino.close()
                    canvas.drawPath(camino, relleno)
                } else {
                    if (p.cerrado) camino.close()
                    canvas.drawPath(camino, linea)
                }
            }
        }

        // Etiquetas: la referencia en el punto del medio del contorno.
        if (z < ZOOM_TEXTO) return
        letras.color = if (dia) 0xFF2C3E50.toInt() else 0xFFDCEDF9.toInt()
        bordeLetras.color = if (dia) 0xFFF0EDE4.toInt() else 0xFF0A1018.toInt()
        for (p in plano.piezas) {
            // Labels are skipped for empty refs and for mangas. Gates are labeled only from zoom
            // 15.5.
            if (p.ref.isEmpty() || p.tipo == Plano.TIPO_MANGA || (p.tipo == Plano.TIPO_PUERTA && z < 15.5)) continue
            if (p.maxLon < oeste || p.minLon > este || p.maxLat < sur || p.minLat > norte) continue
            // Punto del medio del contorno.
            val m = p.lon.size / 2
            geo.latitude = p.lat[m] / 1e6; geo.longitude = p.lon[m] / 1e6
            proy.toPixels(geo, punto)
            val cx = punto.x.toFloat(); val cy = punto.y.toFloat()
            // Labels whose anchor projects off the canvas are dropped.
            if (cx < 0 || cy < 0 || cx > canvas.width || cy > canvas.height) continue
            // References longer than 14 characters are cut to their first 14.
            val t = if (p.ref.length > 14) p.ref.substring(0, 14) else p.ref
            val ancho = letras.measureText(t)
            // Approximates the 22 px text: 18 px above the baseline, 6 below, and 3 px of padding
            // on each side.
            val caja = RectF(cx - ancho / 2 - 3, cy - 18f, cx + ancho / 2 + 3, cy + 6f)
            // Sin superponer etiquetas ya puestas.
            if (puestos.any { RectF.intersects(it, caja) }) continue
            puestos.add(caja)
            // The stroked outline goes first so the filled text is painted over it as a halo.
            canvas.drawText(t, cx, cy, bordeLetras)
            canvas.drawText(t, cx, cy, letras)
        }
    }

    companion object {
        private const val ZOOM_PIEZAS = 13.0  // desde aquí se dibujan las piezas
        private const val ZOOM_TEXTO = 14.0   // desde aquí, sus referencias
    }
}
