/*
 * Runs the flight-data preparation for one Vuelo and shows each step's status as it changes.
 * PantallaPreparar keeps two remembered values: the latest Preparar.Marcha snapshot and a busy
 * flag. The button launches Preparar.deVuelo in the composition's coroutine scope, and that call's
 * callback replaces the snapshot each time it reports. The busy flag is cleared after deVuelo
 * returns. Fila draws each step, and once the snapshot says it is finished, a coloured box tells
 * whether the flight is ready or something is missing.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Prepara los datos del vuelo antes de despegar. Un botón lanza la preparación
 * y cada paso se muestra en la lista con su estado.
 */
@Composable
fun PantallaPreparar(p: Paleta, vuelo: Vuelo, alVolver: () -> Unit) {
    val ctx = LocalContext.current
    val alcance = rememberCoroutineScope()
    // Starts as null, so neither the step list nor the result box appears until the first callback
    // arrives.
    val marcha = remember { mutableStateOf<Preparar.Marcha?>(null) }
    // True while a preparation runs. It both disables the button and guards onClick against a
    // second launch.
    val yendo = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(p.fondo).verticalScroll(rememberScrollState())
        .padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.prep_titulo), color = p.texto, fontSize = 24.sp,
                fontWeight = FontWeight.Bold)
            TextButton(onClick = alVolver) {
                Text(stringResource(R.string.volver), color = p.acento)
            }
        }
        Text("${vuelo.origen.iata} → ${vuelo.destino.iata}", color = p.texto2, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.prep_entrada), color = p.texto2, fontSize = 13.sp,
            lineHeight = 19.sp)
        Spacer(Modifier.height(20.dp))

        // Steps are drawn in the order of m.pasos. The result box appears only once m.terminado is
        // true, and listoParaVolar picks acento with the ready texts or alerta with the
        // missing-data texts.
        marcha.value?.let { m ->
            m.pasos.forEach { paso -> Fila(p, paso) }
            Spacer(Modifier.height(18.dp))
            if (m.terminado) {
                val listo = m.listoParaVolar
                Column(
                    Modifier.fillMaxWidth()
                        .background(if (listo) p.acento else p.alerta, RoundedCornerShape(12.dp))
                        .padding(16.dp),
                ) {
                    Text(
                        stringResource(if (listo) R.string.prep_listo_titulo else R.string.prep_falta_titulo),
                        color = Color(0xFF05070D), fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(if (listo) R.string.prep_listo_cuerpo else R.string.prep_falta_cuerpo),
                        color = Color(0xFF05070D), fontSize = 12.5.sp, lineHeight = 18.sp,
                    )
                }
                // The expiry note is shown only for a ready result, never after a failed one.
                if (listo) {
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(R.string.prep_caduca), color = p.texto2,
                        fontSize = 11.5.sp, lineHeight = 17.sp)
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { if (!yendo.value) {
                yendo.value = true
                // The scope belongs to this composable, so leaving the screen cancels a
                // preparation still in progress. Each callback assigns a new Marcha, which
                // triggers recomposition.
                alcance.launch {
                    Preparar.deVuelo(ctx, vuelo) { marcha.value = it }
                    yendo.value = false
                }
            } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !yendo.value,
            colors = ButtonDefaults.buttonColors(containerColor = p.acento,
                contentColor = Color(0xFF0A2647)),
        ) {
            // Running takes priority over finished. During a retry, yendo is true while the old
            // snapshot still has terminado true, so the label shows prep_yendo rather than
            // prep_reintentar.
            val rotulo = when {
                yendo.value -> R.string.prep_yendo
                marcha.value?.terminado == true -> R.string.prep_reintentar
                else -> R.string.prep_boton
            }
            Text(stringResource(rotulo), fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Draws one step row: a mark in a fixed 34 dp column, then the title with an optional detail line
 * below it.
 */
@Composable
private fun Fila(p: Paleta, paso: Preparar.Paso) {
    // Any key not listed falls back to prep_paso_datos, so an unrecognised step still gets a
    // title.
    val titulo = when (paso.clave) {
        "nubes" -> R.string.prep_paso_nubes
        "plano_destino" -> R.string.prep_paso_plano_destino
        "plano_origen" -> R.string.prep_paso_plano_origen
        "clima" -> R.string.prep_paso_clima
        else -> R.string.prep_paso_datos
    }
    // SIN_RED and FALLO share the same cross and alert colour and differ only in their fallback
    // detail text. Any other state shows a dash in the secondary colour at half opacity.
    val (marca, color) = when (paso.estado) {
        Preparar.Estado.LISTO -> "✓" to p.acento
        Preparar.Estado.YENDO -> "·  ·  ·" to p.texto2
        Preparar.Estado.SIN_RED -> "✕" to p.alerta
        Preparar.Estado.FALLO -> "✕" to p.alerta
        else -> "—" to p.texto2.copy(alpha = 0.5f)
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.Top) {
        Text(marca, color = color, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.width(34.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(titulo), color = p.texto, fontSize = 14.sp)
            // A detail supplied by the step always wins. Without one, only SIN_RED and FALLO get a
            // default message, and every other state omits the second line.
            val texto = paso.detalle ?: when (paso.estado) {
                Preparar.Estado.SIN_RED -> stringResource(R.string.prep_sin_red)
                Preparar.Estado.FALLO -> stringResource(R.string.prep_fallo)
                else -> null
            }
            if (texto != null) {
                Text(texto, color = p.texto2, fontSize = 11.5.sp, lineHeight = 16.sp)
            }
        }
    }
}
