package com.talsafen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

// Capa del avión sobre el mapa: silueta girada a su rumbo, o un aro si todavía no se conoce el rumbo.
// Con posición estimada el cuerpo se pinta hueco. Contorno claro/oscuro según esDia.
class CapaAvion(
    private val posicion: () -> Posicion?,
    private val esDia: () -> Boolean,
) : Overlay() {

    private val cuerpo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.parseColor("#FF9E3D")
    }
    private val contorno = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f }
    // HALO: respaldo translúcido detrás del avión.
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0x3DFF9E3D.toInt()   // ~24% alfa
    }
    // Relleno del aro cuando no se conoce el rumbo.
    private val aro = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    // Silueta reutilizada (se rehace en coordenadas de PANTALLA justo antes de pintar, evitando objetos
    // por cuadro).
    private val silueta = Path()
    private val punto = Point()
    private val geo = GeoPoint(0.0, 0.0)

    override fun draw(canvas: Canvas, mapa: MapView, sombra: Boolean) {
        if (sombra) return
        val pos = posicion() ?: return
        contorno.color = if (esDia()) CapaMapaMundo.FONDO_DIA else CapaMapaMundo.FONDO_NOCHE

        geo.latitude = pos.lat; geo.longitude = pos.lon
        mapa.projection.toPixels(geo, punto)
        val x = punto.x.toFloat(); val y = punto.y.toFloat()

        // Posición estimada: cuerpo hueco; si no, sólido.
        cuerpo.style = if (pos.estimada) Paint.Style.STROKE else Paint.Style.FILL
        // The width only takes effect in STROKE style, which is used for estimated positions.
        cuerpo.strokeWidth = 2.5f
        // The 34 px radius covers the silhouette's ±18 extent even after rotation. It is drawn
        // first so everything else lands on top.
        canvas.drawCircle(x, y, 34f, halo)

        val rumbo = pos.rumbo
        // This return happens before canvas.save(), so save and restore stay balanced.
        if (rumbo == null) {
            // Todavía no sabemos el rumbo: aro con un círculo adentro, sin rotar.
            aro.color = if (esDia()) Color.WHITE else 0xFFE8EDF5.toInt()
            canvas.drawCircle(x, y, 15f, aro)
            // The 15 px fill behind the 11 px body leaves a 4 px visible rim.
            canvas.drawCircle(x, y, 11f, cuerpo)
            return
        }
        // La silueta se arma con la nariz al norte y se le aplica el rumbo como rotación de PANTALLA
        // alrededor de (x, y).
        canvas.save()
        // canvas.rotate turns clockwise in screen degrees, matching the clockwise-from-north
        // rumbo. Pivoting on (x, y) keeps the plane on its point.
        canvas.rotate(rumbo.toFloat(), x, y)

        armarSilueta(x, y)
        // El contorno solo con posición fija.
        if (!pos.estimada) canvas.drawPath(silueta, contorno)
        canvas.drawPath(silueta, cuerpo)

        // Restoring stops the rotation from affecting overlays drawn afterwards.
        canvas.restore()
    }

    // Silueta de avión vista desde arriba, nariz hacia arriba, centrada en (x, y),
    // todo inscripto en ±18 de horizontal.
    private fun armarSilueta(x: Float, y: Float) {
        silueta.reset()
        silueta.moveTo(x,      y - 17f);    silueta.lineTo(x + 3.5f, y - 6f)   // punta → hombro derecho
        silueta.lineTo(x + 18f, y + 4f);    silueta.lineTo(x + 18f, y + 8f)    // punta del ala derecha
        silueta.lineTo(x + 3.5f, y + 4f);   silueta.lineTo(x + 3f,  y + 11f)   // borde de fuga derecho
        silueta.lineTo(x + 8f,  y + 15f);   silueta.lineTo(x + 8f,  y + 17f)   // estabilizador derecho
        silueta.lineTo(x,       y + 14f)                                       // cola
        silueta.lineTo(x - 8f,  y + 17f);   silueta.lineTo(x - 8f,  y + 15f)   // estabilizador izquierdo
        silueta.lineTo(x - 3f,  y + 11f);   silueta.lineTo(x - 3.5f, y + 4f)   // borde de fuga izquierdo
        silueta.lineTo(x - 18f, y + 8f);    silueta.lineTo(x - 18f, y + 4f)    // punta del ala izquierda
        silueta.lineTo(x - 3.5f, y - 6f)                                       // hombro izquierdo
        silueta.close()                                                        // cierra hacia la punta
    }
}
