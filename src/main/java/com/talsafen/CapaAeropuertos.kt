/*
 * Draws the current flight's origin and destination airports over an osmdroid map. On each draw it
 * reads the flight and the day/night flag from the given lambdas, recolors the shared paints, then
 * projects each airport to pixels and paints a dot, a ring and its IATA code. It draws nothing in
 * the shadow pass or when there is no flight.
 */
package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Dibuja los puntos y códigos de origen/destino encima del mapa.
class CapaAeropuertos(
    private val vuelo: () -> Vuelo?,
    private val esDia: () -> Boolean,
) : Overlay() {

    private val relleno = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val anillo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.parseColor("#8A97AC")
    }
    private val letras = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f; typeface = Typeface.DEFAULT_BOLD
    }
    private val sombraLetras = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f; style = Paint.Style.STROKE; strokeWidth = 4f; typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Reused for both airports and every frame, overwritten before each projection.
     */
    private val punto = Point()
    private val geo = GeoPoint(0.0, 0.0)

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        if (sombra) return
        val vuelo = vuelo() ?: return
        val dia = esDia()
        // Day gets a dark fill and night a light one, and the label text copies it.
        relleno.color = Color.parseColor(if (dia) "#123A56" else "#E8EDF5")
        anillo.color = Color.parseColor(if (dia) "#5A7A90" else "#8A97AC")
        letras.color = relleno.color
        sombraLetras.color = if (dia) CapaMapaMundo.FONDO_DIA else CapaMapaMundo.FONDO_NOCHE
        for (aeropuerto in listOf(vuelo.origen, vuelo.destino)) {
            geo.latitude = aeropuerto.lat; geo.longitude = aeropuerto.lon
            mapa.projection.toPixels(geo, punto)
            val x = punto.x.toFloat(); val y = punto.y.toFloat()
            canvas.drawCircle(x, y, 5f, relleno)
            canvas.drawCircle(x, y, 9f, anillo)
            // The text is stroked first in the map background color, then filled on top, giving it
            // an outline. It sits 14 px right of the center, clear of the 9 px ring.
            canvas.drawText(aeropuerto.iata, x + 14f, y + 10f, sombraLetras)
            canvas.drawText(aeropuerto.iata, x + 14f, y + 10f, letras)
        }
    }
}
