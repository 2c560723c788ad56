/*
 * Builds the logbook screen, reading the flight list and aggregate totals from Bitacora and
 * formatting numbers and units through Unidades. With no stored flights and none in progress it
 * shows a zeroed summary card and stops. Otherwise it shows a totals card, an in-progress note
 * when one applies, one card per flight with newest first, and a two-step delete control. Local
 * state `recarga` keys the remembered flight list, so bumping it after deleting forces a fresh
 * read. Total draws the small label-over-value pair used by both the summary and each flight card.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

// Fecha y hora de inicio de cada vuelo, en la zona horaria del teléfono.
private val FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm").withZone(ZoneId.systemDefault())

/**
 * Takes the palette p and alVolver, which runs when the back label is tapped. Everything sits in
 * one scrolling Column, so every flight card is composed at once, not lazily.
 */
@Composable
fun PantallaBitacora(p: Paleta, alVolver: () -> Unit) {
    val context = LocalContext.current
    // Switches the delete area between the single delete link and the yes/no confirmation.
    var confirmando by remember { mutableStateOf(false) }
    var recarga by remember { mutableIntStateOf(0) }   // se cambia al borrar
    val vuelos = remember(recarga) { Bitacora.todos().asReversed() }   // más nuevo primero

    Column(
        Modifier.fillMaxSize().background(p.fondo).verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        Text(stringResource(R.string.bi_volver), color = p.acento, fontSize = 14.sp,
            modifier = Modifier.clickable { alVolver() })

        Spacer(Modifier.height(14.dp))
        Text(stringResource(R.string.bi_titulo), color = p.texto, fontSize = 25.sp,
            fontWeight = FontWeight.Bold)

        // Both conditions are needed. A flight in progress with nothing stored skips this branch
        // and shows the full summary with zero flights and the in-progress note.
        if (vuelos.isEmpty() && !Bitacora.enCurso()) {
            Spacer(Modifier.height(16.dp))
            // Sin vuelos: la tarjeta de kilometraje muestra el estado en cero.
            Column(Modifier.fillMaxWidth()
                .background(p.superficie.copy(alpha = 0.28f), RoundedCornerShape(14.dp))
                .padding(16.dp)
            ) {
                Text(stringResource(R.string.bi_km_totales), color = p.texto2, fontSize = 11.sp)
                // These placeholders match the formats used below, for example "0:00" for the h:mm
                // hours. The ceiling shows "—" because there is no altitude yet.
                Text("0 km", color = p.texto2.copy(alpha = 0.5f), fontSize = 38.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(12.dp)); HorizontalDivider(color = p.borde); Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Total(p, stringResource(R.string.bi_vuelos), "0")
                    Total(p, stringResource(R.string.bi_horas), "0:00")
                    Total(p, stringResource(R.string.bi_techo), "—")
                    Total(p, stringResource(R.string.bi_espacios), "0")
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(stringResource(R.string.bi_vacia), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(30.dp))
            // Leaves the Column content early, so the flight list, source note and delete control
            // are never composed on an empty log.
            return@Column
        }
        Spacer(Modifier.height(16.dp))
        // El dato grande: los kilómetros viajados.
        val kmTotales = Bitacora.kmTotales()
        val vueltasAlMundo = Bitacora.vueltasAlMundo()
        Column(Modifier.fillMaxWidth().background(p.acento.copy(alpha = 0.13f),
            RoundedCornerShape(14.dp)).padding(16.dp)) {
            Text(stringResource(R.string.bi_km_totales), color = p.texto2, fontSize = 11.sp)
            // Rounds to whole kilometres before Unidades.miles formats the number. roundToInt
            // sends halves upward, so 1234.5 becomes 1235.
            Text("${Unidades.miles(kmTotales.roundToInt())} km", color = p.acento, fontSize = 38.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            // The laps line is hidden below 0.1 and shown with two decimals above it, so 0.374
            // shows as 0.37. format uses the default locale, so the decimal separator follows the
            // phone.
            if (vueltasAlMundo >= 0.1) {
                Text(stringResource(R.string.bi_vueltas, "%.2f".format(vueltasAlMundo)),
                    color = p.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp)); HorizontalDivider(color = p.borde); Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Total(p, stringResource(R.string.bi_vuelos), vuelos.size.toString())
                Total(p, stringResource(R.string.bi_horas),
                    "%d:%02d".format(Bitacora.minutosTotales() / 60, Bitacora.minutosTotales() % 60))
                Total(p, stringResource(R.string.bi_techo),
                    "${Unidades.altura(Bitacora.techoDeTodos()) ?: 0} ${Unidades.rotuloAltura}")
                Total(p, stringResource(R.string.bi_espacios), Bitacora.regionesDistintas().toString())
            }
        }
        // Checked separately from the list, so the note also appears next to stored flights.
        if (Bitacora.enCurso()) {
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.bi_en_curso), color = p.acento, fontSize = 12.sp, lineHeight = 17.sp)
        }

        Spacer(Modifier.height(20.dp))
        for (v in vuelos) {
            Column(Modifier.fillMaxWidth()
                .background(p.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
                .padding(14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // The route needs both endpoints. If either desde or hasta is null, it
                        // falls back to the generic no-route string.
                        val ruta = if (v.desde != null && v.hasta != null) "${v.desde} → ${v.hasta}"
                                   else stringResource(R.string.bi_sin_ruta)
                        Text(ruta, color = p.texto, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        // inicio is epoch milliseconds, formatted by FECHA in the phone's zone at
                        // composition time.
                        Text(FECHA.format(Instant.ofEpochMilli(v.inicio)), color = p.texto2, fontSize = 11.5.sp)
                    }
                    // Same h:mm scheme as the totals card, so 59 minutes shows as "0:59".
                    Text("%d:%02d".format(v.minutos / 60, v.minutos % 60), color = p.acento,
                        fontSize = 17.sp, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Total(p, stringResource(R.string.bi_distancia), "${Unidades.miles(v.kmRecorridos.roundToInt())} km")
                    // Same null fallback as the overall ceiling, applied to this flight's techoM.
                    Total(p, stringResource(R.string.bi_techo), "${Unidades.altura(v.techoM) ?: 0} ${Unidades.rotuloAltura}")
                    Total(p, stringResource(R.string.bi_vel_max), "${Unidades.velocidad(v.velMaxKmH)} ${Unidades.rotuloVelocidad}")
                }
                // La crónica: por qué regiones pasó.
                if (v.regiones.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.bi_por_donde), color = p.texto2, fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                    // Regions are joined in their stored order, separated by middle dots.
                    Text(v.regiones.joinToString(" · "), color = p.texto2, fontSize = 11.5.sp, lineHeight = 16.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.bi_de_donde_sale), color = p.texto2, fontSize = 11.sp, lineHeight = 17.sp)

        Spacer(Modifier.height(18.dp))
        // Borrar va al final y con confirmación.
        if (!confirmando) {
            // The first tap only opens the confirmation and deletes nothing.
            Text(stringResource(R.string.bi_borrar), color = p.alerta, fontSize = 12.5.sp,
                modifier = Modifier.clickable { confirmando = true })
        } else {
            Text(stringResource(R.string.bi_borrar_seguro), color = p.texto, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // The order matters. It deletes first, then closes the confirmation, then bumps
                // recarga so the remembered vuelos re-reads the emptied log. Without the bump, the
                // old list would stay on screen.
                Text(stringResource(R.string.bi_borrar_si), color = p.alerta, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { Bitacora.borrarTodo(context); confirmando = false; recarga++ })
                // Cancelling only closes the confirmation and leaves the log untouched.
                Text(stringResource(R.string.bi_borrar_no), color = p.acento, fontSize = 13.sp,
                    modifier = Modifier.clickable { confirmando = false })
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Puts a small title over a monospaced value so digits line up across columns. Callers pass values
 * already formatted.
 */
@Composable
private fun Total(paleta: Paleta, titulo: String, valor: String) {
    Column {
        Text(titulo, color = paleta.texto2, fontSize = 9.5.sp)
        Text(valor, color = paleta.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}
