/*
 * Renders a scrollable trip screen listing each flight leg as a card, with a header count, an
 * empty-state card, an add button and a delete confirmation dialog. Every user action is reported
 * back through the callbacks as the leg's index in the passed list. The list is never changed
 * here. The only local state is the index awaiting delete confirmation, which decides whether the
 * dialog is shown.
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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Shared formatters for day/month/year and 24-hour time. Both are built once at file level and
 * reused by every card.
 */
private val F_FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val F_HH = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Mi viaje: la lista de tramos. Cada tramo muestra ruta, número, fecha y
 * horarios, duración y asiento; tocarlo o "editar" llama a alEditar;
 * "borrar" pide confirmación.
 */
@Composable
fun PantallaViaje(
    p: Paleta,
    tramos: List<Vuelo>,
    ahoraMillis: Long,
    alAgregar: () -> Unit,
    alEditar: (Int) -> Unit,
    alBorrar: (Int) -> Unit,
    alVolver: () -> Unit,
) {
    // The epoch milliseconds are turned into an Instant so that tramoActivo can be called with it.
    // Its result is later matched against each leg by reference.
    val ahora = Instant.ofEpochMilli(ahoraMillis)
    val activo = tramos.tramoActivo(ahora)
    // Holds the index of the leg whose deletion is pending, or null when no dialog is open. It is
    // remembered so the choice survives recomposition.
    var confirmandoBorrado by remember { mutableStateOf<Int?>(null) }

    // Modifier order matters here. The background comes before safeDrawingPadding so the colour
    // extends under the system bars, and the 16dp padding comes after verticalScroll so it applies
    // to the scrolled content.
    Column(
        Modifier.fillMaxSize().background(p.fondo)
            .safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(stringResource(R.string.vj_titulo), color = p.texto, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        // Each count has its own string. An empty list uses vj_vacio and a single
                        // leg uses vj_un_tramo. Otherwise, three legs, for example, pass 3 into
                        // vj_n_tramos.
                        tramos.isEmpty() -> stringResource(R.string.vj_vacio)
                        tramos.size == 1 -> stringResource(R.string.vj_un_tramo)
                        else -> stringResource(R.string.vj_n_tramos, tramos.size)
                    },
                    color = p.texto2, fontSize = 13.sp,
                )
            }
            Text(stringResource(R.string.volver), color = p.acento, fontSize = 14.sp, modifier = Modifier.clickable(onClick = alVolver))
        }
        Spacer(Modifier.height(18.dp))

        // This card appears only when the list is empty. The add button below is still rendered in
        // that case.
        if (tramos.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().background(p.superficie, RoundedCornerShape(12.dp)).padding(16.dp),
            ) {
                Text(stringResource(R.string.vj_cargar_primero), color = p.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.vj_explicacion), color = p.texto2, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }

        tramos.forEachIndexed { i, vuelo ->
            // El tramo activo se reconoce por identidad, no por igualdad
            val esActivo = vuelo === activo
            Column(
                Modifier.fillMaxWidth().padding(bottom = 10.dp)
                    .background(p.superficie, RoundedCornerShape(12.dp))
                    .clickable { alEditar(i) }
                    .padding(15.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.vj_ruta, vuelo.origen.iata, vuelo.destino.iata),
                        color = if (esActivo) p.acento else p.texto,
                        fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                    )
                    // A leg without a number shows an empty label, which keeps the route text
                    // aligned to the left.
                    Text(vuelo.numero ?: "", color = p.texto2, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(6.dp))
                // The date shown is only the departure date. The arrival appears as a time alone,
                // so an arrival on the next day shows no date of its own.
                Text(
                    stringResource(
                        R.string.vj_llega,
                        vuelo.salida.toLocalDate().format(F_FECHA),
                        vuelo.salida.toLocalTime().format(F_HH),
                        vuelo.llegada.toLocalTime().format(F_HH),
                    ),
                    color = p.texto2, fontSize = 12.5.sp,
                )
                val dur = vuelo.duracion
                // toHours truncates to whole hours, and the modulo keeps the leftover minutes. For
                // example, 155 minutes gives 2 hours and 35 minutes.
                val horas = dur.toHours().toInt()
                val min = (dur.toMinutes() % 60).toInt()
                // When a seat is present, the seat string carries both the duration and the seat.
                // Otherwise only the duration string is used.
                Text(
                    vuelo.asiento?.let { stringResource(R.string.vj_asiento, horas, min, it) }
                        ?: stringResource(R.string.vj_duracion, horas, min),
                    color = p.texto2, fontSize = 12.sp,
                )
                if (esActivo) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.vj_el_que_viene), color = p.acento, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
                }
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        stringResource(R.string.editar), color = p.acento, fontSize = 12.5.sp,
                        modifier = Modifier.clickable { alEditar(i) },
                    )
                    // Tapping here deletes nothing. It only records the index, which opens the
                    // confirmation dialog below.
                    Text(
                        stringResource(R.string.borrar), color = p.alerta, fontSize = 12.5.sp,
                        modifier = Modifier.clickable { confirmandoBorrado = i },
                    )
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Button(
            onClick = alAgregar, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = p.acento, contentColor = Color(0xFF0A2647)),
        ) { Text(stringResource(R.string.vj_agregar)) }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is placed outside the scrolling column, so it does not scroll with the cards.
    // getOrNull keeps the text from failing if the list has shrunk since the index was stored; in
    // that case the route codes show as empty strings.
    confirmandoBorrado?.let { i ->
        val vuelo = tramos.getOrNull(i)
        AlertDialog(
            onDismissRequest = { confirmandoBorrado = null },
            confirmButton = {
                TextButton(onClick = { alBorrar(i); confirmandoBorrado = null }) {
                    Text(stringResource(R.string.borrar))
                }
            },
            dismissButton = { TextButton(onClick = { confirmandoBorrado = null }) { Text(stringResource(R.string.cancelar)) } },
            title = { Text(stringResource(R.string.vj_borrar_titulo)) },
            text = { Text(stringResource(R.string.vj_borrar_cuerpo, vuelo?.origen?.iata.orEmpty(), vuelo?.destino?.iata.orEmpty())) },
        )
    }
}
