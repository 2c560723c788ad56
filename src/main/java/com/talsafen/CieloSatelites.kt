/*
 * Draws a polar sky plot of the satellites in a Cielo and a legend with per-constellation counts.
 * Both use COLOR_CONSTELACION for dot colours and fall back to p.texto2 when a constellation has
 * no entry. CieloDeSatelites turns each satellite's elevation into a distance from the centre and
 * its azimuth, minus the optional heading, into a screen direction. It then places the compass
 * letters on the same rotation through BiasAlignment. ResumenConstelaciones orders rows from
 * cielo.porConstelacion and counts used satellites from cielo.satelites.
 */
package com.talsafen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Color por constelación. */
val COLOR_CONSTELACION: Map<Constelacion, Color> = mapOf(
    Constelacion.GPS to Color(0xFFFF9E3D),
    Constelacion.GLONASS to Color(0xFF7EC0E8),
    Constelacion.GALILEO to Color(0xFF8ED9A0),
    Constelacion.BEIDOU to Color(0xFFE0788F),
    Constelacion.QZSS to Color(0xFFC9A6E8),
    Constelacion.NAVIC to Color(0xFFF2D06B),
    Constelacion.SBAS to Color(0xFF8A97AC),
    Constelacion.OTRA to Color(0xFF8A97AC),
)

/** Skyplot polar: Norte arriba, anillos de elevación, puntos por constelación, tamaño por señal.
 *  `rumbo` gira los satélites y la rosa según el rumbo (null = Norte arriba, sin sectores sombreados). */
@Composable
fun CieloDeSatelites(cielo: Cielo, p: Paleta, modifier: Modifier = Modifier, rumbo: Double? = null) {
    // The square aspect ratio keeps the drawn circle and the BiasAlignment letters on the same
    // geometry, so each letter sits at the box edge in the direction it names.
    Box(modifier = modifier.aspectRatio(1f), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val centro = Offset(size.width / 2f, size.height / 2f)
            // The 0.86 factor leaves a margin outside the outer ring where the compass letters
            // sit.
            val radio = min(size.width, size.height) / 2f * 0.86f
            // A null heading counts as 0, so north stays up and satellites are not rotated.
            val rumboActivo = rumbo ?: 0.0
            // Dos sectores de 120° sombreados, solo cuando hay rumbo.
            if (rumbo != null) listOf(150f, -30f).forEach { ini ->
                drawArc(
                    color = p.acento.copy(alpha = 0.10f), startAngle = ini, sweepAngle = 120f,
                    useCenter = true, topLeft = Offset(centro.x - radio, centro.y - radio),
                    size = Size(radio * 2f, radio * 2f),
                )
            }
            // Anillos de elevación (0°, 30°, 60°) y ejes
            drawCircle(p.borde, radio, centro, style = Stroke(2f))
            // Under the radius mapping below, 2/3 of the radius is elevation 30° and 1/3 is
            // elevation 60°.
            drawCircle(p.borde, radio * 2f / 3f, centro, style = Stroke(1f))
            drawCircle(p.borde, radio * 1f / 3f, centro, style = Stroke(1f))
            // The axes are fixed screen lines and do not turn with the heading.
            drawLine(p.borde, Offset(centro.x, centro.y - radio), Offset(centro.x, centro.y + radio), 1f)
            drawLine(p.borde, Offset(centro.x - radio, centro.y), Offset(centro.x + radio, centro.y), 1f)

            // Elevation is clamped to 0..90 and mapped linearly, so 90° lands at the centre and 0°
            // on the outer ring. For example, 45° gives radius/2, and negative elevations stay on
            // the outer ring.
            cielo.satelites.forEach { s ->
                val r = (90f - s.elevacion.coerceIn(0f, 90f)) / 90f * radio
                // Subtracting the heading puts the heading direction at the top. For example,
                // azimut 90 with rumbo 90 gives 0, straight above the centre.
                val az = Math.toRadians(s.azimut - rumboActivo)    // azimut + rotación → dirección de pantalla
                // Screen y grows downward, so y uses minus cosine. Azimuth 0 is up and 90 is
                // right, so angles increase clockwise.
                val punto = Offset(
                    centro.x + (r * sin(az)).toFloat(),
                    centro.y - (r * cos(az)).toFloat(),
                )
                val color = COLOR_CONSTELACION[s.constelacion] ?: p.texto2
                // Signal is clamped to 15..45 and mapped to a radius of 3.5..8 px. For example, 30
                // gives 15/30*4.5+3.5 = 5.75.
                val tam = (s.senal.coerceIn(15f, 45f) - 15f) / 30f * 4.5f + 3.5f
                // Used satellites are filled, while the others are drawn as faded outlines of the
                // same size.
                if (s.usado) {
                    drawCircle(color, tam, punto)
                } else {
                    drawCircle(color.copy(alpha = 0.55f), tam, punto, style = Stroke(1.6f))
                }
            }
        }
        // Etiquetas de rosa, giradas con el rumbo igual que los satélites (sin rumbo, N arriba).
        fun rosa(azimut: Double) = Math.toRadians(azimut - (rumbo ?: 0.0))
            .let { BiasAlignment(sin(it).toFloat(), -cos(it).toFloat()) }
        // rosa turns the azimuth into a bias of (sin, -cos), the same direction formula as the
        // satellites, so the letters follow the heading.
        Text("N", modifier = Modifier.align(rosa(0.0)), color = p.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text("S", modifier = Modifier.align(rosa(180.0)), color = p.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text("E", modifier = Modifier.align(rosa(90.0)), color = p.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text("O", modifier = Modifier.align(rosa(270.0)), color = p.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Leyenda: una fila por constelación con el contador de satélites en uso / en vista. */
@Composable
fun ResumenConstelaciones(cielo: Cielo, p: Paleta) {
    // Rows are sorted by visible count, highest first. sortedByDescending is stable, so ties keep
    // the map's iteration order.
    val orden = cielo.porConstelacion.entries.sortedByDescending { it.value }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // The in-use count scans the whole satellite list once per row. The visible count comes
        // from porConstelacion instead.
        orden.forEach { (c, visibles) ->
            val enUso = cielo.satelites.count { it.constelacion == c && it.usado }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(9.dp)) {
                    // The radius is half the smaller side, so the dot fills the 9dp square in the
                    // plot's colour.
                    drawCircle(COLOR_CONSTELACION[c] ?: p.texto2, min(size.width, size.height) / 2f)
                }
                Spacer(Modifier.width(8.dp))
                Text(c.etiqueta, color = p.texto, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.width(5.dp))
                Text(c.pais, color = p.texto2, fontSize = 10.5.sp)
                // The weighted spacer takes the leftover width and pushes the counter to the row's
                // end.
                Spacer(Modifier.weight(1f))
                // The monospace font keeps the digits of the counters aligned from row to row.
                Text(Textos.de(R.string.sat_de_total, enUso, visibles), color = p.texto2,
                    fontSize = 11.5.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
