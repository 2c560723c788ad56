package com.talsafen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Sección de pronóstico: cabecera de confianza con su "por qué" desplegable,
 * la tira de próximas horas y la lista por día con sus barras de temperatura.
 */
@Composable
private fun Pronostico(p: Paleta, c: ClimaAqui) {
    // When there are neither hours nor days, nothing is drawn, not even the section title.
    if (c.horas.isEmpty() && c.dias.isEmpty()) return

    Spacer(Modifier.height(18.dp))
    Rotulo(p, stringResource(R.string.pr_titulo))

    // ── Cabecera de confianza: resumen corto que se desarrolla al tocar. ──
    var porQueAbierto by remember { mutableStateOf(false) }
    Caja(p) {
        // The whole row is tappable. The open state lives in remember, so it resets when the
        // section leaves composition.
        Row(
            Modifier.fillMaxWidth().clickable { porQueAbierto = !porQueAbierto },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(stringResource(R.string.pr_confianza_corta), color = p.texto2,
                fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(if (porQueAbierto) R.string.pr_cerrar else R.string.pr_por_que),
                color = p.acento, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        if (porQueAbierto) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.pr_confianza), color = p.texto2,
                fontSize = 11.5.sp, lineHeight = 17.sp)
        }
        // Estampa de validez.
        c.emitidoUtc?.let { emitido ->
            Spacer(Modifier.height(7.dp))
            // With no issue time, the stamp is left out.
            Text(stringResource(R.string.pr_emitido, horaLocal(emitido)),
                color = p.texto2.copy(alpha = 0.75f), fontSize = 10.5.sp)
        }
    }

    // ── Próximas horas ────────────────────────────────────────────────
    if (c.horas.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Rotulo(p, stringResource(R.string.pr_proximas))
        TiraDeHoras(p, c.horas)
    }

    // ── Pronóstico por día ────────────────────────────────────────────
    if (c.dias.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Rotulo(p, stringResource(R.string.pr_siete))
        // All rows share one week-wide range built from the non-null lows and highs. For example,
        // lows of 8 to 12 and highs of 19 to 24 give 8..24. If every low or every high is missing,
        // 0.0 or 1.0 is used instead.
        val minSemana = c.dias.mapNotNull { it.minima }.minOrNull() ?: 0.0
        val maxSemana = c.dias.mapNotNull { it.maxima }.maxOrNull() ?: 1.0
        Caja(p) {
            c.dias.forEachIndexed { i, d ->
                if (i > 0) HorizontalDivider(color = p.borde.copy(alpha = 0.4f))
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(74.dp)) {
                        Text(nombreDelDia(d.iso, i), color = p.texto, fontSize = 14.sp,
                            fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal)
                        val lluvia = d.probLluvia ?: 0
                        // A missing probability counts as 0, so the line only appears at 20% or
                        // more.
                        if (lluvia >= 20) Text(stringResource(R.string.pr_prob, lluvia),
                            color = p.acento, fontSize = 11.sp)
                    }
                    IconoClima(d.codigo, true, p, Modifier.size(28.dp))
                    // A missing temperature shows as a dash. Rounding sends 12.5 to 13.
                    Text(d.minima?.let { "${it.roundToInt()}°" } ?: "—",
                        color = p.texto2, fontSize = 13.sp,
                        modifier = Modifier.width(34.dp), fontFamily = FontFamily.Monospace)
                    // Each row passes the shared week bounds, so the bars can be compared across
                    // days.
                    BarraDeRango(p, d.minima, d.maxima, minSemana, maxSemana,
                        Modifier.weight(1f).height(6.dp))
                    Text(d.maxima?.let { "${it.roundToInt()}°" } ?: "—",
                        color = p.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(34.dp), fontFamily = FontFamily.Monospace)
                }
                // Tras el tercer día se avisa que lo que sigue es tendencia.
                if (i == 2 && c.dias.size > 3) {
                    // With exactly three days the note is skipped, because nothing follows it.
                    Text(stringResource(R.string.pr_desde_aca_tendencia),
                        color = p.texto2, fontSize = 10.sp, lineHeight = 14.sp,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
            }
        }
    }
}
