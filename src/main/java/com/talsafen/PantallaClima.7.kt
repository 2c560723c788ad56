package com.talsafen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun FotoDelCielo(paleta: Paleta, vuelo: Vuelo) {
    val context = LocalContext.current
    // La imagen sólo se muestra si es de esta ruta; si no hay una guardada para ella, no se dibuja nada.
    val vista = remember(vuelo.origen.icao, vuelo.destino.icao) {
        Nubes.guardada(context)?.takeIf {
            Nubes.esDe(
                it,
                vuelo
            )
        }
    } ?: return
    // Parsing fails when horaUtc is not an ISO-8601 instant such as "2024-01-01T10:00:00Z". In
    // that case the age is null and the raw text is shown instead. It is recomputed only when
    // horaUtc changes.
    val antiguedad = remember(vista.horaUtc) {
        runCatching { java.time.Duration.between(java.time.Instant.parse(vista.horaUtc), java.time.Instant.now()) }.getOrNull()
    }

    Rotulo(
        paleta,
        stringResource(if (vista.esPrecipitacion) R.string.cl_sat_rotulo_lluvia else R.string.cl_sat_rotulo_nubes)
    )
    Caja(paleta) {
        Image(
            bitmap = vista.imagen.asImageBitmap(),
            contentDescription = stringResource(if (vista.esPrecipitacion) R.string.cl_sat_rotulo_lluvia else R.string.cl_sat_rotulo_nubes),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF0B1220)),
            contentScale = ContentScale.FillWidth
        )
        Spacer(Modifier.height(10.dp))
        // Images older than 90 minutes use the alert colour. An unknown age counts as 0, so an
        // unparseable time is never flagged.
        val viejo = (antiguedad?.toMinutes() ?: 0L) > 90
        val hace = antiguedad?.let {
            // A timestamp in the future is clamped to 0 minutes. For example, 135 minutes is shown
            // as 2 h 15 min.
            val min = it.toMinutes().coerceAtLeast(0)
            when {
                min < 60 -> stringResource(R.string.cl_sat_hace_min, min)
                else -> stringResource(R.string.cl_sat_hace_h, min / 60, min % 60)
            }
        } ?: stringResource(R.string.cl_sat_hora, vista.horaUtc)
        Text(
            hace,
            color = if (viejo) paleta.alerta else paleta.texto,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        // El pie indica de qué fuente sale el mapa.
        Text(
            stringResource(if (vista.esPrecipitacion) R.string.cl_sat_pie_imerg else R.string.cl_sat_pie_goes),
            color = paleta.texto2,
            fontSize = 11.5.sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(6.dp))
        // Aviso de que la imagen no es un radar.
        Text(
            stringResource(R.string.cl_sat_no_es_radar),
            color = paleta.texto2,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}
