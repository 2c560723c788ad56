package com.talsafen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// This file holds part of the weather screen's helpers: a range bar drawn on a canvas,
// a local-time formatter, a day-name resolver and a translated METAR breakdown list.
@Composable
private fun BarraDeRango(
    paleta: Paleta,
    minimo: Double?,
    maximo: Double?,
    escalaMin: Double,
    escalaMax: Double,
    modifier: Modifier,
) {
    // Avoid dividing by zero when the scale collapses to a single value
    val rango = (escalaMax - escalaMin).coerceAtLeast(1.0)
    Canvas(modifier) {
        val radio = size.height / 2f
        drawRoundRect(
            color = Color(0x33FFFFFF),
            cornerRadius = CornerRadius(radio, radio),
        )
        if (minimo != null && maximo != null) {
            // The position is clamped to 0..1 so values outside the scale pin to the ends. For
            // example, scale 10..30 with minimo 15 puts x1 at 0.25 of the width.
            val x1 = ((minimo - escalaMin) / rango).toFloat().coerceIn(0f, 1f) * size.width
            val x2 = ((maximo - escalaMin) / rango).toFloat().coerceIn(0f, 1f) * size.width
            // endX is kept at least 1px past x1 so the gradient always has a span. The width is
            // kept at least the height, so an equal min and max still draws a round dot.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    listOf(Color(0xFF5FA8D3), Color(0xFFFF9E3D)),
                    startX = x1,
                    endX = x2.coerceAtLeast(x1 + 1f),
                ),
                topLeft = Offset(x1, 0f),
                size = Size((x2 - x1).coerceAtLeast(size.height), size.height),
                cornerRadius = CornerRadius(radio, radio),
            )
        }
    }
}

private fun horaLocal(isoUtc: String): String =
    try {
        // Instant.parse needs an ISO-8601 instant with Z or an offset. The result is shown in the
        // device's zone.
        Instant.parse(isoUtc).atZone(ZoneId.systemDefault()).toLocalTime()
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    } catch (e: Exception) {
        // On a parse failure the raw input is shown instead of throwing.
        isoUtc
    }

@Composable
private fun nombreDelDia(fecha: String, indice: Int): String {
    // The first two indices always use fixed labels, whatever the date.
    if (indice == 0) return stringResource(R.string.pr_hoy)
    if (indice == 1) return stringResource(R.string.pr_manana)
    return try {
        // The short day name comes from the default locale with its first letter capitalised.
        LocalDate.parse(fecha).dayOfWeek
            .getDisplayName(TextStyle.SHORT, Locale.getDefault())
            .replaceFirstChar { it.uppercase() }
    } catch (e: Exception) {
        fecha
    }
}

@Composable
private fun Traduccion(paleta: Paleta, s: String) {
    // Decoding reruns only when s changes.
    val list = remember(s) { Explicacion.decodificarMetar(s) }
    // An empty decode draws nothing, not even the spacer.
    if (list.isEmpty()) return

    Spacer(Modifier.height(8.dp))
    list.forEach { grupo ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed width keeps every meaning aligned in one column.
            Text(
                text = grupo.crudo,
                color = paleta.acento,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.width(78.dp),
            )
            Text(
                text = grupo.significa,
                color = paleta.texto2,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
