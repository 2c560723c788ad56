/*
 * Draws weather icons and a wind arrow on a Compose Canvas, and maps WMO weather codes to string
 * resources. IconoClima picks a set of shapes for each code and hands the DrawScope to small
 * private helpers. Every helper scales its coordinates by s, one hundredth of the canvas's shorter
 * side, so the shapes are laid out on a 100-unit grid measured from the top-left corner. Helpers
 * paint in the order they are called, so later shapes cover earlier ones. FlechaViento rotates a
 * filled arrow by the wind's origin plus 180° and then draws a faint ring.
 */
package com.talsafen

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Iconos meteorológicos dibujados con Canvas (sol/luna, nubes, lluvia, nieve,
 * tormenta...). Las formas cambian según el código WMO; parte de los colores
 * salen de la paleta activa.
 */

/** Recurso de texto con la descripción del código WMO. */
fun climaEnPalabras(codigo: Int?): Int = when (codigo) {
    // A null code matches no branch. Like any unlisted code, it yields wmo_desconocido. Codes 80
    // and 81 get their own shower text, but the icon draws them the same as plain rain.
    0 -> R.string.wmo_despejado
    1 -> R.string.wmo_casi_despejado
    2 -> R.string.wmo_parcial
    3 -> R.string.wmo_cubierto
    45, 48 -> R.string.wmo_niebla
    51, 53, 55, 56, 57 -> R.string.wmo_llovizna
    61, 63, 66 -> R.string.wmo_lluvia
    65, 67 -> R.string.wmo_lluvia_fuerte
    71, 73, 77 -> R.string.wmo_nieve
    75 -> R.string.wmo_nieve_fuerte
    80, 81 -> R.string.wmo_chaparrones
    82 -> R.string.wmo_chaparrones_fuertes
    85, 86 -> R.string.wmo_chaparrones_nieve
    95 -> R.string.wmo_tormenta
    96, 99 -> R.string.wmo_tormenta_granizo
    else -> R.string.wmo_desconocido
}

/**
 * The sun and the lightning bolt use the palette accent. Clouds and the moon use the palette text
 * color. Rain and snow use fixed colors.
 */
@Composable
fun IconoClima(
    wmo: Int?,
    esDeDia: Boolean,
    p: Paleta,
    m: Modifier
) {
    val acento = p.acento
    val texto = p.texto
    val lluviaAzul = Color(0xFF5FA8D3)
    val colorNieve = Color(0xFFCFE8F5)

    Canvas(modifier = m) {
        // For example, a 200×150 canvas gives s = 1.5, so the 100-unit grid fills a 150-px square
        // at the left and leaves the extra width empty.
        val s = size.minDimension / 100f

        // A null wmo falls through to the else branch, which draws a half-transparent cloud.
        when (wmo) {
            0 -> drawAstro(this, esDeDia, acento, texto, s)
            1, 2 -> {
                // The sun or moon is drawn first so that the lowered cloud paints over its lower
                // part.
                drawAstro(this, esDeDia, acento, texto, s, corrido = true)
                drawNube(this, texto, s, abajo = true)
            }
            3 -> {
                drawNube(this, texto, s)
                // The second cloud is shifted 12 units right at 60% alpha and is drawn on top of
                // the first.
                drawNube(this, texto.copy(alpha = 0.6f), s, corrida = true)
            }
            45, 48 -> drawNiebla(this, texto, s)
            51, 53, 55, 56, 57 -> {
                drawNube(this, texto, s)
                drawGotas(this, lluviaAzul, s, cuantas = 2, finas = true)
            }
            61, 63, 66, 80, 81 -> {
                drawNube(this, texto, s)
                drawGotas(this, lluviaAzul, s, cuantas = 3)
            }
            65, 67, 82 -> {
                drawNube(this, texto, s)
                drawGotas(this, lluviaAzul, s, cuantas = 5)
            }
            71, 73, 75, 77, 85, 86 -> {
                drawNube(this, texto, s)
                drawCopos(this, colorNieve, s)
            }
            95, 96, 99 -> {
                drawNube(this, texto, s)
                drawRelampago(this, acento, s)
            }
            else -> drawNube(this, texto.copy(alpha = 0.5f), s)
        }
    }
}

/** @param corrido true si comparte lienzo con una nube (se desplaza el centro). */
private fun drawAstro(
    scope: DrawScope, esDeDia: Boolean, acento: Color, luna: Color, s: Float,
    corrido: Boolean = false
) {
    // When shared with a cloud, the center moves from (50,50) to (38,36), up and left, away from
    // the cloud.
    val cx = if (corrido) 38f * s else 50f * s
    val cy = if (corrido) 36f * s else 50f * s
    val radio = 16f * s

    if (esDeDia) {
        // Sol: disco + rayos.
        scope.drawCircle(color = acento, radius = radio, center = Offset(cx, cy))
        for (i in 0 until 8) {
            // There are eight rays at 45° steps. With s = 1, each ray runs from 22 to 29 units
            // from the center. The y axis points down, so larger angles go clockwise.
            val ang = Math.toRadians(i * 45.0)
            val desde = (radio + 6f * s).toDouble()
            val hasta = (radio + 13f * s).toDouble()
            val p1 = Offset(
                cx + (desde * cos(ang)).toFloat(),
                cy + (desde * sin(ang)).toFloat()
            )
            val p2 = Offset(
                cx + (hasta * cos(ang)).toFloat(),
                cy + (hasta * sin(ang)).toFloat()
            )
            scope.drawLine(
                color = acento, start = p1, end = p2,
                strokeWidth = 3.5f * s, cap = StrokeCap.Round
            )
        }
    } else {
        // Luna creciente: disco grande tapado en parte por un disco oscuro más pequeño.
        scope.drawCircle(color = luna, radius = radio, center = Offset(cx, cy))
        // The cut-out is a fixed near-black, not a palette color. The crescent only shows its
        // shape against a background that dark.
        scope.drawCircle(
            color = Color(0xFF05070D), radius = radio * 0.86f,
            center = Offset(cx + radio * 0.45f, cy - radio * 0.35f)
        )
    }
}

private fun drawNube(
    scope: DrawScope, color: Color, s: Float,
    abajo: Boolean = false, corrida: Boolean = false
) {
    // A lowered cloud moves its center line from y = 58 to y = 72.
    val offY = if (abajo) 14f * s else 0f
    val cy = 58f * s + offY
    val baseX = 48f * s + if (corrida) 12f * s else 0f
    val r = 15f * s
    // Tres lóbulos + base.
    scope.drawCircle(color, r, Offset(baseX - r, cy))
    scope.drawCircle(color, 20f * s, Offset(baseX + 3f * s, cy - 8f * s))
    scope.drawCircle(color, 14f * s, Offset(baseX + 22f * s, cy))
    // The rectangle fills the flat bottom under the lobes. With baseX = 48 it spans x 18 to 70 and
    // y 58 to 73.
    scope.drawRect(color, Offset(baseX - 30f * s, cy), Size(52f * s, r))
}

private fun drawGotas(
    scope: DrawScope, color: Color, s: Float, cuantas: Int, finas: Boolean = false
) {
    val grosor = if (finas) 2.5f * s else 4f * s
    val largo = if (finas) 9f * s else 15f * s
    for (i in 0 until cuantas) {
        // The drops are spread over 48 units starting at x = 26. Three drops land at 26, 42 and
        // 58; five land at 26, 35.6, 45.2, 54.8 and 64.4. A cuantas of 0 skips the loop, so the
        // division never runs.
        val x = (i * (48f / cuantas) + 26f) * s
        // Odd-numbered drops start 6 units lower, and each streak slants 4 units to the left.
        val y = 80f * s + (if (i % 2 == 0) 0f else 6f * s)
        scope.drawLine(
            color = color,
            start = Offset(x, y),
            end = Offset(x - 4f * s, y + largo),
            strokeWidth = grosor,
            cap = StrokeCap.Round
        )
    }
}

private fun drawCopos(scope: DrawScope, color: Color, s: Float) {
    val brazo = 5f * s
    for (i in 0 until 3) {
        // Flakes sit at x = 30, 50 and 70, and the middle one is 5 units lower.
        val cx = 30f * s + i * 20f * s
        val cy = 85f * s + (if (i % 2 == 0) 0f else 5f * s)
        // Tres líneas cruzadas a 60° formando el copo.
        for (k in 0 until 3) {
            val ang = k * 60f
            val centro = Offset(cx, cy)
            // Drawing one horizontal line rotated by 0°, 60° and 120° around the flake center
            // gives six arms. rotate restores the transform after each block.
            scope.rotate(ang, centro) {
                drawLine(
                    color = color,
                    start = Offset(cx - brazo, cy),
                    end = Offset(cx + brazo, cy),
                    strokeWidth = 2f * s,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}

private fun drawRelampago(scope: DrawScope, color: Color, s: Float) {
    // This closed zigzag runs from y = 74 to y = 106 and is filled, not stroked.
    val path = Path().apply {
        moveTo(52f * s, 74f * s)
        lineTo(40f * s, 92f * s)
        lineTo(49f * s, 92f * s)
        lineTo(43f * s, 106f * s)
        lineTo(60f * s, 86f * s)
        lineTo(50f * s, 86f * s)
        close()
    }
    scope.drawPath(path, color = color)
}

private fun drawNiebla(scope: DrawScope, color: Color, s: Float) {
    for (i in 0 until 4) {
        // The fog bars sit at y = 38, 50, 62 and 74. Odd bars are inset 8 units on each side.
        // Alpha fades through 0.85, 0.73, 0.61 and 0.49.
        val y = (38f + i * 12f) * s
        val inicio = if (i % 2 == 0) 0f else 8f * s
        scope.drawLine(
            color = color.copy(alpha = 0.85f - i * 0.12f),
            start = Offset(20f * s + inicio, y),
            end = Offset(80f * s - inicio, y),
            strokeWidth = 5f * s,
            cap = StrokeCap.Round
        )
    }
}

// ── Brújula de viento ────────────────────────────────────────────────────────

/**
 * @param gradosOrigen dirección de la que viene el viento. La flecha se gira
 * 180° para apuntar hacia donde sopla, como en una brújula.
 */
@Composable
fun FlechaViento(gradosOrigen: Double, p: Paleta, m: Modifier) {
    val acento = p.acento
    Canvas(modifier = m) {
        val s = size.minDimension / 100f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // For example, wind from 90° (east) gives 270°. Rotating the upward tip 270° clockwise
        // points it west, where the wind blows. Values above 360 simply wrap around.
        val angulo = (gradosOrigen + 180.0).toFloat()

        // The rotation is undone after the arrow, even if drawing throws, so it does not reach the
        // ring drawn below.
        rotate(angulo, pivot = Offset(cx, cy)) {
            val path = Path().apply {
                // The head spans ±16 units around the center, and the shaft is 10 units wide down
                // to +32. The arrow is drawn pointing straight up before the rotation.
                moveTo(cx, cy - 34f * s)       // punta (hacia donde sopla)
                lineTo(cx + 16f * s, cy + 2f * s)
                lineTo(cx + 5f * s, cy - 2f * s)
                lineTo(cx + 5f * s, cy + 32f * s)
                lineTo(cx - 5f * s, cy + 32f * s)
                lineTo(cx - 5f * s, cy - 2f * s)
                lineTo(cx - 16f * s, cy + 2f * s)
                close()
            }
            drawPath(path, color = acento)
        }

        // Aro exterior tenue.
        drawCircle(
            color = acento.copy(alpha = 0.25f),
            radius = size.minDimension / 2f - 2f,
            center = Offset(cx, cy),
            style = Stroke(width = 2f)
        )
    }
}
