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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La pantalla del clima.
 * Muestra el clima de la ruta del vuelo activo y el clima de donde está parado
 * ahora.
 */
@Composable
fun PantallaClima(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit) {
    val context = LocalContext.current
    var paquete by remember { mutableStateOf<Clima.Paquete?>(null) }
    var bajando by remember { mutableStateOf(false) }
    // Keys the effect below along with the flight, so each increment reruns the cache check and
    // download even when the flight is unchanged.
    var intento by remember { mutableIntStateOf(0) }

    // Al entrar (y cada vez que se toca Reintentar) se mira el caché y, si el clima
    // era de otro vuelo, ya no hay caché o es viejo, se baja uno nuevo.
    LaunchedEffect(vuelo, intento) {
        val v = vuelo ?: return@LaunchedEffect
        // A cached forecast counts only if both its origin and destination ICAO codes match the
        // active flight; a forecast for another route is treated as no cache.
        val guardado = Clima.guardado(context)?.takeIf { it.desde == v.origen.icao && it.hasta == v.destino.icao }
        // Sets any matching cache right away, before a possible download, so a stale forecast is
        // already held while a new one loads.
        paquete = guardado
        // Sin caché o con más de 6 horas: se baja otro.
        if (guardado == null || Clima.antiguoEnHoras(guardado) > 6) {
            bajando = true
            withContext(Dispatchers.IO) {
                Clima.descargar(context, v)
                // Reads the result back from the cache, so the screen shows whatever the download
                // left stored.
                paquete = Clima.guardado(context)
            }
            bajando = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(p.fondo)
            .safeDrawingPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.cl_titulo), color = p.texto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.volver), color = p.acento, fontSize = 14.sp,
                modifier = Modifier.clickable { alVolver() })
        }
        Spacer(Modifier.height(16.dp))

        // Sin ubicación, la fila no está.
        if (posicion != null) { ClimaDeAca(p, posicion); Spacer(Modifier.height(20.dp)) }

        when {
            // Order matters: no flight wins, then downloading hides any stale forecast already
            // held, and only then is a missing forecast reported.
            vuelo == null -> Caja(p) {
                Text(stringResource(R.string.cl_sin_vuelo), color = p.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.cl_sin_vuelo_pie), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Mientras se baja, la pantalla se actualiza sola cuando termina.
            bajando -> Caja(p) { Text(stringResource(R.string.cl_bajando), color = p.texto2, fontSize = 14.sp) }
            // Sin caché: hay vuelo pero no se pudo bajar el clima.
            paquete == null -> Caja(p) {
                Text(stringResource(R.string.cl_sin_pronostico), color = p.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.cl_sin_pronostico_pie), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))
                // Incrementing the counter reruns the effect, which downloads again because there
                // is no usable cache.
                Text(stringResource(R.string.cl_intentar), color = p.acento, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { intento++ })
            }
            else -> paquete?.let { Contenido(p, it, vuelo, posicion) { intento++ } }
        }

        Spacer(Modifier.height(28.dp))
    }
}
