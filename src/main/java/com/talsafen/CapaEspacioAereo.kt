/*
 * Draws airspace regions on an osmdroid map as dashed outlines, with each region's name at the
 * centre of its bounding box when there is room. Each frame it stops early if the layer is hidden,
 * the data is not loaded or the zoom is below 4. Regions whose envelope misses the view are culled
 * using integer degrees × 1e5. Ring vertices are projected to pixels with a stride that depends on
 * the zoom. A name is placed only if its box does not overlap a name already placed in the same
 * frame.
 */
package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Dibuja las regiones de espacio aéreo como polígonos de línea discontinua, con su
 * nombre en el centro cuando cabe. Solo procede con zoom razonable.
 */
class CapaEspacioAereo(
    private val visible: () -> Boolean,
    private val esDia: () -> Boolean
) : Overlay() {

    /**
     * The stroke colour is not set here; it is reassigned at the start of every draw to match day
     * or night.
     */
    private val borde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f
        // Línea discontinua.
        pathEffect = DashPathEffect(floatArrayOf(12f, 7f), 0f)
    }

    private val nombre = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 23f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Stroked halo in the map's background colour, drawn under the filled text so names stay
     * readable over the outlines.
     */
    private val nombreBorde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 23f
        textAlign = Paint.Align.CENTER
        style = Paint.Style.STROKE
        strokeWidth = 4.5f
        typeface = Typeface.DEFAULT_BOLD
    }

    // Reutilización para evitar asignaciones por trama.
    private val puestos = ArrayList<RectF>(40)
    private val camino = Path()
    private val punto = Point()
    /**
     * Scratch point shared by every projection in draw: its latitude and longitude are overwritten
     * before each toPixels call.
     */
    private val geo = GeoPoint(0.0, 0.0)

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        if (sombra || !visible() || !EspacioAereo.cargado) return

        borde.color = Color.parseColor(if (esDia()) "#992E6E8E" else "#9959B0C4")
        val zoom = mapa.zoomLevelDouble
        // Por debajo del zoom mínimo no se pintan.
        if (zoom < 4.0) return

        val bb = mapa.boundingBox
        // Converts the view to the integer scale of the region data, for example 40.41678° becomes
        // 4041678; toInt truncates toward zero.
        val sur = (bb.latSouth * 1e5).toInt()
        val norte = (bb.latNorth * 1e5).toInt()
        val oeste = (bb.lonWest * 1e5).toInt()
        val este = (bb.lonEast * 1e5).toInt()
        val proj = mapa.projection

        // Paso entre vértices: con menos zoom se saltan más vértices.
        val paso = when {
            // Vertex stride: at zoom 7 or more every vertex is used, from 5 up to 7 every second
            // one, and from 4 up to 5 every fourth.
            zoom >= 7.0 -> 1
            zoom >= 5.0 -> 2
            else -> 4
        }

        nombre.color = Color.parseColor(if (esDia()) "#1E5A78" else "#7FC6DA")
        nombreBorde.color = if (esDia()) CapaMapaMundo.FONDO_DIA else CapaMapaMundo.FONDO_NOCHE
        puestos.clear()

        for (region in EspacioAereo.todas()) {
            // Descarte por envolvente antes de tocar el polígono.
            if (region.maxLon < oeste || region.minLon > este ||
                region.maxLat < sur || region.minLat > norte
            ) continue

            for (anillo in region.anillos) {
                // A ring stores flat lon,lat pairs, so the vertex count is half the array size; an
                // odd trailing value is ignored.
                val puntos = anillo.size / 2
                if (puntos < 3) continue
                camino.reset()
                var primero = true
                var v = 0
                while (v < puntos) {
                    geo.latitude = anillo[v * 2 + 1] / 1e5
                    geo.longitude = anillo[v * 2] / 1e5
                    proj.toPixels(geo, punto)
                    if (primero) {
                        camino.moveTo(punto.x.toFloat(), punto.y.toFloat())
                        primero = false
                    } else {
                        camino.lineTo(punto.x.toFloat(), punto.y.toFloat())
                    }
                    // Salta vértices intermedios pero siempre llega al final del anillo.
                    val siguiente = v + paso
                    // Forces the last vertex in so the ring ends where it should; with 10 vertices
                    // and stride 4, v goes 0, 4, 8, 9, and then leaves the loop at 13.
                    if (siguiente >= puntos && v != puntos - 1) {
                        v = puntos - 1
                    } else {
                        v = siguiente
                    }
                }
                if (!primero) {
                    camino.close()
                    canvas.drawPath(camino, borde)
                }
            }

            // Nombre en el centro de la envolvente, solo si ese centro está en pantalla.
            geo.latitude = (region.minLat + region.maxLat) / 2 / 1e5
            geo.longitude = (region.minLon + region.maxLon) / 2 / 1e5
            proj.toPixels(geo, punto)
            val cx = punto.x.toFloat()
            val cy = punto.y.toFloat()
            // Only the name is skipped here; the outlines of this region have already been drawn.
            if (cx < 0 || cy < 0 || cx > canvas.width || cy > canvas.height) continue
            // Tamaño en pantalla de la envolvente.
            geo.latitude = region.minLat / 1e5
            geo.longitude = region.minLon / 1e5
            proj.toPixels(geo, punto)
            val x0 = punto.x.toFloat()
            val y0 = punto.y.toFloat()
            geo.latitude = region.maxLat / 1e5
            geo.longitude = region.maxLon / 1e5
            proj.toPixels(geo, punto)
            // The two corners are diagonally opposite, so abs gives the on-screen width and height
            // whichever way the projection's y axis runs.
            val ancho = abs(punto.x - x0)
            val alto = abs(punto.y - y0)
            // Región demasiado pequeña en pantalla para llevar nombre.
            if (ancho < 150f || alto < 90f) continue
            val texto = region.nombre
            val semi = nombre.measureText(texto) / 2
            // The text must fit within 92% of the envelope width; a 200 px wide region accepts
            // names up to 184 px.
            if (semi * 2 > ancho * 0.92f) continue
            // The collision box runs from 20 px above the baseline to 8 px below it, with 4 px of
            // padding on each side.
            val caja = RectF(cx - semi - 4f, cy - 20f, cx + semi + 4f, cy + 8f)
            if (puestos.any { RectF.intersects(it, caja) }) continue
            puestos.add(caja)
            canvas.drawText(texto, cx, cy, nombreBorde)
            canvas.drawText(texto, cx, cy, nombre)
        }
    }
}
