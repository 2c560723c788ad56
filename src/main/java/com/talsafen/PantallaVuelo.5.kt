package com.talsafen

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val F_HORA = DateTimeFormatter.ofPattern("HH:mm")
private val F_DIA_CORTO = DateTimeFormatter.ofPattern("EEE d MMM", Locale("es"))

// --------------------------------------------------------------------------------------------
//  Pequeños ladrillos reutilizables
// --------------------------------------------------------------------------------------------

/** Encabezado de la línea de tiempo (punta de ruta): aeropuerto, ciudad, etiqueta y hora. */
@Composable
private fun Punta(paleta: Paleta, apt: Aeropuerto, cuando: ZonedDateTime, etiqueta: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // A blank IATA code falls back to ICAO.
        Text(apt.iata.ifBlank { apt.icao }, color = paleta.texto,
            fontWeight = FontWeight.SemiBold, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the city only the leftover width and ellipsizes it, so the code and
        // time stay whole.
        Text(apt.ciudad ?: apt.pais, color = paleta.texto2, fontSize = 12.sp,
            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        // The time is formatted in the zone carried by cuando, not converted to the device zone.
        Text("$etiqueta ${cuando.format(F_HORA)}", color = paleta.texto,
            fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    }
    Text(
        "     " + cuando.format(F_DIA_CORTO),
        color = paleta.texto2, fontSize = 11.sp, fontFamily = FontFamily.Monospace
    )
}

/** Formatea una duración en español. */
private fun duracion(d: Duration): String {
    val m = d.toMinutes()
    // Whole minutes, truncated. Under an hour gives "45 min"; otherwise 125 min gives "2 h 05",
    // minutes padded to two digits. A negative duration always takes the "min" branch.
    return if (m < 60) "$m min" else "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
}
