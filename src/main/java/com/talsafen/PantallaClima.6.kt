package com.talsafen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Horizontal hourly strip: a temperature curve drawn over a rain-probability bar chart,
// with one column per hour below it.
@Composable
private fun TiraDeHoras(p: Paleta, horas: List<Hora>) {
    // Hours without a temperature are dropped, so the strip draws nothing at all when no hour has
    // one, even if rain data exists.
    val temps = horas.mapNotNull { it.temperaturaC }
    if (temps.isEmpty()) return
    // Pads one degree each side and forces a span of at least four degrees, so a flat series never
    // divides by zero. With all hours at 20, the range is 19 to 23 and 20 sits at a fraction of
    // 0.25.
    val minT = temps.min() - 1.0
    val maxT = (temps.max() + 1.0).coerceAtLeast(minT + 4.0)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top
    ) {
        // Curva de temperatura sobre un plano común, alineada por columna.
        Column(
            verticalArrangement = Arrangement.Top
        ) {
            // 54 dp per hour matches the column width below, so each point sits over its column.
            Canvas(Modifier.width((horas.size * 54).dp).height(58.dp)) {
                val colW = size.width / horas.size
                val h = size.height
                // barras de probabilidad de lluvia (abajo)
                horas.forEachIndexed { i, hr ->
                    val pl = hr.probLluvia ?: 0
                    // Rain under 10% gets no bar. Bars use at most 42% of the height, so 50% rain
                    // gives 0.21 of it.
                    if (pl >= 10) {
                        val barH = (h * 0.42f) * (pl / 100f)
                        drawRect(
                            color = Color(0xFF2E86C8).copy(alpha = 0.45f),
                            topLeft = Offset(i * colW + colW * 0.32f, h - barH),
                            size = Size(colW * 0.36f, barH)
                        )
                    }
                }
                // polilínea de temperatura
                val path = Path()
                var first = true
                horas.forEachIndexed { i, hr ->
                    val t = hr.temperaturaC ?: return@forEachIndexed
                    val x = i * colW + colW / 2f
                    val frac = ((t - minT) / (maxT - minT)).toFloat()
                    // The curve spans 6% to 78% of the height, with warmer temperatures higher.
                    val y = h * 0.06f + (h * 0.72f) * (1f - frac)
                    if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
                    drawCircle(Color(0xFFFF9E3D), radius = 3.5f, center = Offset(x, y))
                }
                drawPath(path, Color(0xFFFF9E3D), style = Stroke(width = 2.5f))
            }
            // Columnas con hora, icono, temperatura y probabilidad de lluvia (misma grilla que la curva).
            Row(verticalAlignment = Alignment.Top) {
                horas.forEach { hr ->
                    Column(Modifier.width(54.dp).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(hr.hhmm, color = p.texto2, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(3.dp))
                        IconoClima(hr.codigo, hr.esDeDia, p, Modifier.size(26.dp))
                        Spacer(Modifier.height(3.dp))
                        Text(
                            hr.temperaturaC?.let { stringResource(R.string.ca_grados, it.roundToInt()) } ?: "—",
                            color = p.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace
                        )
                        val pl = hr.probLluvia ?: 0
                        // Labels need 20% rain, above the bar threshold. The blank keeps every
                        // column the same height.
                        Text(if (pl >= 20) stringResource(R.string.pr_prob, pl) else " ", color = p.acento, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
