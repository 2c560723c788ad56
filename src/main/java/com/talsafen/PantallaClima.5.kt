package com.talsafen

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Tarjeta del clima actual para una posición: pide el clima cuando hace falta, muestra
// un aviso mientras espera y arma temperatura, viento, humedad y horas del sol.
@Composable
private fun ClimaDeAca(paleta: Paleta, posicion: Posicion) {
    val contexto = LocalContext.current
    // Arrancamos con el clima guardado; si hace falta, lo pedimos en segundo plano.
    val clima = remember { mutableStateOf(ClimaLocal.guardado()) }
    var pidiendo by remember { mutableStateOf(false) }
    // Reaccionamos solo al cruce de otro grado entero de latitud/longitud. Si toca pedir,
    // lo hacemos en un hilo (Dispatchers.IO): la llamada de red no corre en el hilo de la interfaz.
    LaunchedEffect(posicion.lat.toInt(), posicion.lon.toInt()) {
        // The effect restarts only when the whole-degree part of latitude or longitude changes.
        // toInt truncates toward zero, so -0.6 and 0.6 both give key 0 and moving between them
        // does not restart it.
        if (ClimaLocal.hayQuePedir(posicion.lat, posicion.lon)) {
            pidiendo = true
            // The callback writes the state, and pidiendo goes back to false only after cargaClima
            // returns.
            withContext(Dispatchers.IO) { ClimaLocal.cargaClima(posicion) { clima.value = it } }
            pidiendo = false
        }
    }

    Rotulo(paleta, stringResource(R.string.ca_titulo))
    // Read the state once so the whole card is built from the same snapshot.
    val c = clima.value
    if (c == null) {
        // Sin dato todavía: avisamos si lo estamos pidiendo o si no hay conexión.
        Caja(paleta) {
            Text(
                if (pidiendo) stringResource(R.string.ca_pidiendo)
                else stringResource(R.string.ca_sin_conexion),
                color = paleta.texto2, fontSize = 13.sp, lineHeight = 19.sp
            )
        }
        // Returning here also skips Pronostico, so the forecast appears only once current weather
        // exists.
        return
    }

    Caja(paleta) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconoClima(c.codigo, c.esDeDia, paleta, Modifier.size(92.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                c.temperaturaC?.let {
                    // roundToInt rounds halves up, so 21.5 shows as 22 and -2.5 as -2.
                    Text(stringResource(R.string.ca_grados, it.roundToInt()),
                        color = paleta.texto, fontSize = 46.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                Text(stringResource(climaEnPalabras(c.codigo)), color = paleta.acento,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                c.sensacionC?.let {
                    Text(stringResource(R.string.ca_sensacion, it.roundToInt()),
                        color = paleta.texto2, fontSize = 12.sp)
                }
                // Both values are required; with only one, the line is left out.
                if (c.maxima != null && c.minima != null) {
                    Text(stringResource(R.string.ca_maxmin, c.maxima.roundToInt(), c.minima.roundToInt()),
                        color = paleta.texto2, fontSize = 11.5.sp)
                }
            }
        }

        // Bloque de viento: velocidad, dirección y flecha.
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = paleta.borde)
        Spacer(Modifier.height(10.dp))
        // Without both speed and direction, the whole wind block is skipped, gusts included.
        if (c.vientoKmH != null && c.vientoDe != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.ca_viento), color = paleta.texto2, fontSize = 12.sp)
                    Text(
                        stringResource(R.string.ca_viento_valor,
                            Unidades.velocidad(c.vientoKmH), Unidades.rotuloVelocidad, Geo.rosa(c.vientoDe)),
                        color = paleta.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Text(stringResource(R.string.ca_viento_modelo),
                        color = paleta.texto2, fontSize = 10.5.sp, lineHeight = 15.sp)
                    // Las ráfagas se muestran solo si superan en un 30 % al viento medio.
                    c.rafagaKmH?.let { r ->
                        if (r > c.vientoKmH * 1.3) {
                            Text(stringResource(R.string.ca_rafagas,
                                Unidades.velocidad(r), Unidades.rotuloVelocidad),
                                color = paleta.acento, fontSize = 11.5.sp)
                        }
                    }
                }
                FlechaViento(c.vientoDe, paleta, Modifier.size(46.dp))
            }
            Spacer(Modifier.height(10.dp))
        }

        // listOfNotNull drops missing values before pairing, so cells shift to fill gaps. Five
        // present values make rows of 2, 2 and 1.
        val filas = listOfNotNull(
            c.humedad?.let { stringResource(R.string.ca_humedad) to stringResource(R.string.ca_humedad_valor, it) },
            c.nubes?.let { stringResource(R.string.ca_nubes) to stringResource(R.string.ca_humedad_valor, it) },
            c.presionHPa?.let { stringResource(R.string.ca_presion) to stringResource(R.string.ca_presion_valor, it.roundToInt()) },
            c.amanece?.let { stringResource(R.string.ca_amanece) to it },
            c.anochece?.let { stringResource(R.string.ca_anochece) to it }
        )
        // En dos columnas.
        filas.chunked(2).forEach { par ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                par.forEach { (rot, valor) ->
                    Column(Modifier.weight(1f)) {
                        Text(rot, color = paleta.texto2, fontSize = 11.sp)
                        Text(valor, color = paleta.texto, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    }
                }
                // A lone cell gets an empty weighted partner so it keeps half the width instead of
                // stretching across the row.
                if (par.size == 1) Spacer(Modifier.weight(1f))
            }
        }

    }
    Pronostico(paleta, c)
}
