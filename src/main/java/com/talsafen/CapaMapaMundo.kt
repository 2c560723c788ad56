package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay
import kotlin.math.max

/**
 * Mapa base vectorial del **mundo entero**, dibujado sobre los mosaicos
 * raster:
 *
 * - Pinta un fondo (agua / sin datos) que **tapa al mosaico** y encima
 *   los polígonos de tierra.
 * - Solo costa, lagos, ríos, fronteras y zonas urbanas.
 * - A medida que acercás, el detalle se afila: generaliza menos y
 *   aparecen más ríos y zonas urbanas.
 */
class CapaMapaMundo(private val esDia: () -> Boolean) : Overlay() {

    private val costa = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val rios = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.1f
    }
    private val lagos = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /** Fronteras internas: discontinuas, para no estorbar. */
    private val fronteras = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f
        pathEffect = DashPathEffect(floatArrayOf(7f, 8f), 0f)
    }
    /** Zonas urbanas: relleno translúcido + borde suave. */
    private val urbano = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val urbanoBorde = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f
    }
    /** Relleno de tierra firme (continentes/islas) en polígono. */
    private val tierra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val camino = Path()
    private val punto = Point()
    private val geo = GeoPoint(0.0, 0.0)
    private val fondo = Paint()

    private fun pintar(dia: Boolean) {
        if (dia) {
            tierra.color = Color.parseColor("#F0EDE4")          // tierra
            costa.color = Color.parseColor("#1B5E86")
            rios.color = Color.parseColor("#7FB3D5")
            lagos.color = Color.parseColor("#AFD3E8")
            fronteras.color = Color.parseColor("#9AA8B5")
            urbano.color = Color.parseColor("#33C88A3C")        // arena translúcida
            urbanoBorde.color = Color.parseColor("#77A9722C")
        } else {
            tierra.color = Color.parseColor("#131C29")
            costa.color = Color.parseColor("#5FA8D3")
            rios.color = Color.parseColor("#2E5C7A")
            lagos.color = Color.parseColor("#16324A")
            fronteras.color = Color.parseColor("#3E4756")
            urbano.color = Color.parseColor("#26FF9E3D")
            urbanoBorde.color = Color.parseColor("#59FF9E3D")
        }
    }

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        // The shadow pass is skipped. Until MapaMundo is loaded nothing is painted, not even the
        // background, so the raster tiles stay visible.
        if (sombra || !MapaMundo.cargado) return
        val dia = esDia()
        // Colors are reapplied on every frame, so a day/night change takes effect on the next
        // redraw without recreating the layer.
        pintar(dia)

        // Fondo que tapa la tierra del mosaico que esté justo debajo.
        fondo.color = if (dia) FONDO_DIA else FONDO_NOCHE
        // This opaque rectangle covers the whole view, so the raster tile never shows through
        // where there is no vector data.
        canvas.drawRect(0f, 0f, mapa.width.toFloat(), mapa.height.toFloat(), fondo)

        val z = mapa.zoomLevelDouble
        val caja = mapa.boundingBox
        // The margin is 15% of the visible span on each side, so shapes that start just off-screen
        // are not cut at the edges. A 10° tall view gets 1.5° above and below.
        val margenLat = (caja.latNorth - caja.latSouth) * 0.15
        val margenLon = (caja.lonEast - caja.lonWest) * 0.15
        // Bounds are in degrees × 1e5 as Int, the same scale as Tramo coordinates. For example,
        // -34.6° becomes -3460000.
        val sur = ((caja.latSouth - margenLat) * 1e5).toInt()
        val norte = ((caja.latNorth + margenLat) * 1e5).toInt()
        // A view across the antimeridian has its west bound above its east bound: every longitude
        // is taken then, and the projection puts each point on the copy in view.
        val cruza = caja.lonWest > caja.lonEast
        val oeste = if (cruza) -18_000_000 else (((caja.lonWest - margenLon) * 1e5).toInt())
        val este = if (cruza) 18_000_000 else (((caja.lonEast + margenLon) * 1e5).toInt())
        val proy = mapa.projection

        // A menos zoom, se omiten los tramos chicos para no dibujar
        // detalle que no se distingue.
        val minTam = when {
            // A tramo whose tamano is below this value is skipped. From zoom 8 up, every tramo is
            // drawn.
            z >= 8 -> 0; z >= 6 -> 300; z >= 4 -> 1500; else -> 6000
        }

        // Masas de tierra de fondo.
        dibujar(canvas, proy, MapaMundo.de(MapaMundo.COSTA), tierra, poligono = true,
            sur, norte, oeste, este, z, minTam, pasoMin = 3)

        // Zonas urbanas: relleno y borde a escala media; más cerca, solo el borde.
        if (z in 4.5..11.0) {
            // The fill and the border use the same tramos: the translucent fill first, then the
            // outline over it.
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.URBANO), urbano, true,
                sur, norte, oeste, este, z, minTam)
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.URBANO), urbanoBorde, true,
                sur, norte, oeste, este, z, minTam)
        } else if (z > 11.0) {
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.URBANO), urbanoBorde, true,
                sur, norte, oeste, este, z, minTam)
        }
        // Lagos y ríos: solo desde que la escala los muestra.
        if (z >= 4.0)
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.LAGOS), lagos, true,
                sur, norte, oeste, este, z, minTam)
        if (z >= 4.5)
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.RIOS), rios, false,
                sur, norte, oeste, este, z, minTam)
        if (z >= 3.0)
            dibujar(canvas, proy, MapaMundo.de(MapaMundo.FRONTERAS), fronteras, false,
                sur, norte, oeste, este, z, minTam)
        // Costa por encima de todo: nunca se pierde la silueta.
        dibujar(canvas, proy, MapaMundo.de(MapaMundo.COSTA), costa, false,
            sur, norte, oeste, este, z, minTam)
    }

    private fun dibujar(
        canvas: Canvas, proy: Projection, tramos: List<Tramo>, pincel: Paint,
        poligono: Boolean,
        sur: Int, norte: Int, oeste: Int, este: Int, z: Double,
        minTam: Int, pasoMin: Int = 1,
    ) {
        // Saltear puntos cuando se aleja: cada punto extra cuesta una
        // proyección.
        val paso = max(pasoMin, when { z >= 9 -> 1; z >= 7 -> 2; z >= 5 -> 4; else -> 8 })
        for (r in tramos) {
            if (r.tamano < minTam) continue
            // Tramos whose box does not overlap the widened view are skipped before projecting any
            // point.
            if (r.maxLon < oeste || r.minLon > este) continue
            if (r.maxLat < sur || r.minLat > norte) continue
            camino.reset()
            var primero = true
            val n = r.lon.size
            var k = 0
            while (k < n) {
                geo.latitude = r.lat[k] / 1e5
                geo.longitude = r.lon[k] / 1e5
                proy.toPixels(geo, punto)
                if (primero) { camino.moveTo(punto.x.toFloat(), punto.y.toFloat()); primero = false }
                else camino.lineTo(punto.x.toFloat(), punto.y.toFloat())
                k += paso
                // The last point is always drawn. With n = 10 and paso = 4 the indexes are 0, 4, 8
                // and then 9. After 9 the loop ends because k - paso equals n - 1.
                if (k >= n && k - paso != n - 1) k = n - 1
            }
            // A tramo with no points leaves primero true and draws nothing.
            if (!primero) {
                if (poligono) camino.close()
                canvas.drawPath(camino, pincel)
            }
        }
    }

    companion object {
        // Colores del fondo (agua / sin datos).
        const val FONDO_DIA = 0xFFDCE9F2.toInt()
        const val FONDO_NOCHE = 0xFF070B12.toInt()
    }
}
