package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Etiquetas sobre el mapa:
 *
 *  • Aeropuertos con código IATA en negrita y, a zoom alto, su nombre; llevan un punto
 *    del color del código.
 *  • Lugares filtrados por población mínima según el zoom.
 *
 * Cada texto lleva un borde del color de fondo y no se pinta si choca con otro ya puesto.
 */
class CapaEtiquetas(
    private val esDia: () -> Boolean
) : Overlay() {

    private val nombreCiudad = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 25f }
    private val bordeCiudad = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 25f
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val codigoAero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 27f
        typeface = Typeface.DEFAULT_BOLD
    }
    private val bordeAero = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 27f
        style = Paint.Style.STROKE
        strokeWidth = 4.5f
        typeface = Typeface.DEFAULT_BOLD
    }
    private val detalleAero = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 21f }
    private val bordeDetalle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 21f
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val puntito = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val punto = Point()
    private val geo = GeoPoint(0.0, 0.0)
    // Puestos ocupados en el cuadro actual (cajas con holgura de 2 px).
    // Orden de pintado = orden de reserva: aeropuertos primero, después lugares.
    private val puestos = ArrayList<RectF>(96)

    /**
     * Reserves a spot only when it overlaps no earlier box, so a rejected label occupies nothing.
     * Example: x=100, y=50, ancho=60, alto=22 gives RectF(98, 28, 162, 54).
     */
    private fun reservarSitio(x: Float, y: Float, ancho: Float, alto: Float): Boolean {
        val caja = RectF(x - 2f, y - alto, x + ancho + 2f, y + 4f)
        for (otro in puestos) if (RectF.intersects(otro, caja)) return false
        puestos.add(caja)
        return true
    }

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        if (sombra) return
        val zoom = mapa.zoomLevelDouble
        val bb = mapa.boundingBox
        val sur = bb.latSouth
        val norte = bb.latNorth
        var oeste = bb.lonWest
        var este = bb.lonEast
        // Caja que cruza el antimeridiano: se toma toda la longitud.
        if (oeste > este) { oeste = -180.0; este = 180.0 }

        val dia = esDia()
        val borde = if (dia) CapaMapaMundo.FONDO_DIA else CapaMapaMundo.FONDO_NOCHE

        nombreCiudad.color = Color.parseColor(if (dia) "#2C3E50" else "#9FB2C6")
        codigoAero.color = Color.parseColor(if (dia) "#0B3A5B" else "#E8EDF5")
        detalleAero.color = Color.parseColor(if (dia) "#4A6076" else "#8A97AC")
        // This must follow the codigoAero.color assignment so the dot matches the code colour of
        // this frame.
        puntito.color = codigoAero.color
        bordeCiudad.color = borde
        bordeAero.color = borde
        bordeDetalle.color = borde

        // Cleared every frame. Airports reserve their boxes before places, so an airport label
        // wins any clash.
        puestos.clear()
        val alto = canvas.height.toFloat()
        val ancho = canvas.width.toFloat()

        // 1) Aeropuertos: solo con zoom alto, catálogo listo y un tope por cuadro.
        if (zoom >= 6.0 && Aeropuertos.cargado) {
            var pintados = 0
            for (aeropuerto in Aeropuertos.enCaja(sur, norte, oeste, este)) {
                // Only drawn labels count toward the cap of 24; skipped or colliding airports do
                // not.
                if (pintados >= 24) break
                if (aeropuerto.iata.isBlank()) continue
                geo.latitude = aeropuerto.lat; geo.longitude = aeropuerto.lon
                mapa.projection.toPixels(geo, punto)
                val sx = punto.x.toFloat()
                val sy = punto.y.toFloat()
                // Margen generoso fuera de pantalla: el texto sale hacia la derecha del punto.
                if (sx < -60f || sy < -20f || sx > ancho + 60f || sy > alto + 20f) continue
                val nombre = if (zoom >= 9.0) aeropuerto.nombre else null
                // The box must fit the wider of the two lines.
                val anchoTexto = maxOf(
                    codigoAero.measureText(aeropuerto.iata),
                    nombre?.let { detalleAero.measureText(it) } ?: 0f
                )
                // Texto a la derecha del punto; el nombre va en una segunda línea.
                val tx = sx + 12f
                val ty = sy + 8f
                val altoCaja = if (nombre != null) 40f else 22f
                // The collision check runs before anything is drawn, so a rejected airport gets no
                // dot either.
                // With a name the box reaches down to its line, 20 px below the code's baseline.
                if (!reservarSitio(tx, if (nombre != null) ty + 20f else ty, anchoTexto, altoCaja)) continue
                canvas.drawCircle(sx, sy, 4.5f, puntito)
                canvas.drawText(aeropuerto.iata, tx, ty, bordeAero)
                canvas.drawText(aeropuerto.iata, tx, ty, codigoAero)
                if (nombre != null) {
                    canvas.drawText(nombre, tx, ty + 20f, bordeDetalle)
                    canvas.drawText(nombre, tx, ty + 20f, detalleAero)
                }
                pintados++
            }
        }

        // 2) Lugares: filtrados por población mínima según el zoom, con tope por cuadro.
        if (Lugares.cargado) {
            val minimo = poblacionMinima(zoom)
            var pintados = 0
            for (lugar in Lugares.enCaja(sur, norte, oeste, este, minimo, 70)) {
                // This is a separate cap of 34 that counts only drawn places.
                if (pintados >= 34) break
                geo.latitude = lugar.lat; geo.longitude = lugar.lon
                mapa.projection.toPixels(geo, punto)
                val sx = punto.x.toFloat()
                val sy = punto.y.toFloat()
                if (sx < -40f || sy < -20f || sx > ancho + 40f || sy > alto + 20f) continue
                val anchura = nombreCiudad.measureText(lugar.nombre)
                val tx = sx + 8f
                val ty = sy + 7f
                if (!reservarSitio(tx, ty, anchura, 22f)) continue
                canvas.drawText(lugar.nombre, tx, ty, bordeCiudad)
                canvas.drawText(lugar.nombre, tx, ty, nombreCiudad)
                pintados++
            }
        }
    }

    /**
     * Población mínima de los lugares a mostrar según el zoom.
     */
    private fun poblacionMinima(zoom: Double): Long = when {
        // The thresholds sit at half zoom levels. Example: zoom 6.0 needs 250,000 inhabitants, and
        // from zoom 11 every place passes.
        zoom < 3.5 -> 4_000_000
        zoom < 4.5 -> 1_500_000
        zoom < 5.5 -> 700_000
        zoom < 6.5 -> 250_000
        zoom < 7.5 -> 90_000
        zoom < 8.5 -> 30_000
        zoom < 9.5 -> 10_000
        zoom < 11.0 -> 2_000
        else -> 0
    }
}
