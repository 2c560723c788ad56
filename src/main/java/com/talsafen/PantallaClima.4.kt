package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
private fun Rotulo(paleta: Paleta, s: String) {
    androidx.compose.material3.Text(
        s, color = paleta.texto2, fontSize = 9.5.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        content = contenido,
    )
}

/** Fila clave / valor, con el valor en monoespaciado. */
@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String, nota: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight makes the label column take the spare width, so the value stays right-aligned.
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(etiqueta, color = paleta.texto2, fontSize = 12.5.sp)
            // Only a null note skips the line; an empty string still adds one.
            if (nota != null) androidx.compose.material3.Text(
                nota, color = paleta.texto2.copy(alpha = 0.65f), fontSize = 10.sp,
            )
        }
        androidx.compose.material3.Text(
            valor, color = paleta.texto, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
        )
    }
}

/** "YYYY-MM-DDTHH:MM" → "HH:MM"; si no se puede leer, "—". */
private fun horaDe(iso: String?): String =
    if (iso != null && iso.length >= 16) iso.substring(11, 16) else "—"

/**
 * Reads "YYYY-MM-DDTHH:MM" and gives day/month then time, "DD/MM HH:MM". Shares horaDe's
 * 16-character check, so shorter or null input gives "—".
 */
private fun fechaCorta(iso: String?): String =
    if (iso != null && iso.length >= 16) "${iso.substring(8, 10)}/${iso.substring(5, 7)} ${iso.substring(11, 16)}" else "—"

/**
 * The sign is carried by the Geo letter, hence abs. One decimal, so -33.45 shows as 33.5. format()
 * uses the default locale, so the separator may be a comma.
 */
private fun coord(lat: Double, lon: Double): String =
    "%.1f° %s %.1f° %s".format(
        abs(lat), Geo.latEnLetras(lat),
        abs(lon), Geo.lonEnLetras(lon),
    )
