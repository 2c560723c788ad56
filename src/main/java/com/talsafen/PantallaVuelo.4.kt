package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Airport search field: keeps the typed text and whether the user is typing, shows the
// chosen airport with a "change" action, or shows the search field with its matches.
@Composable
private fun BuscadorAeropuerto(
    paleta: Paleta,
    etiqueta: String,
    seleccion: Aeropuerto?,
    alElegir: (Aeropuerto) -> Unit
) {
    var texto by remember { mutableStateOf("") }
    var escribiendo by remember { mutableStateOf(false) }
    // Matches are recomputed only when the text changes, and only from two characters up. Shorter
    // input gives an empty list, so no rows appear for it.
    val candidatos = remember(texto) { if (texto.length >= 2) Aeropuertos.buscar(texto) else emptyList() }

    Column {
        Text(etiqueta.uppercase(), color = paleta.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
        Spacer(Modifier.height(5.dp))
        // The chosen airport shows only while the user is not typing. Tapping it sets the typing
        // flag and clears the text, which swaps in the search field.
        if (seleccion != null && !escribiendo) {
            Row(Modifier.fillMaxWidth().background(paleta.superficie, RoundedCornerShape(10.dp))
                .clickable { escribiendo = true; texto = "" }.padding(13.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(seleccion.iata, color = paleta.acento, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    Text(seleccion.nombre, color = paleta.texto, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A null city falls back to the country.
                    Text(seleccion.ciudad ?: seleccion.pais, color = paleta.texto2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(stringResource(com.talsafen.R.string.pv_cambiar), color = paleta.acento, fontSize = 12.sp, maxLines = 1)
            }
        } else {
            // Each edit sets the typing flag, so the field stays visible even when an airport is
            // already chosen.
            OutlinedTextField(
                value = texto, onValueChange = { texto = it; escribiendo = true },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(com.talsafen.R.string.pv_ejemplo_busqueda), color = paleta.texto2, fontSize = 14.sp) },
                singleLine = true,
                colors = coloresCampo(paleta),
            )
            candidatos.forEach { aero ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Clearing the flag and text after the callback returns to the card view and
                    // empties the match list.
                    alElegir(aero); escribiendo = false; texto = ""
                }.padding(horizontal = 4.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The fixed width lines up the name columns across rows.
                    Text(aero.iata, color = paleta.acento, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.width(44.dp))
                    Column(Modifier) {
                        Text(aero.nombre, color = paleta.texto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null city is passed to the format as an empty string.
                        Text(stringResource(com.talsafen.R.string.pv_ciudad_pais, aero.ciudad ?: "", aero.pais), color = paleta.texto2, fontSize = 11.sp)
                    }
                }
            }
            // The "not found" line needs the same two-character minimum, so it never shows for
            // input too short to search.
            if (texto.length >= 2 && candidatos.isEmpty()) {
                Text(stringResource(com.talsafen.R.string.pv_no_encuentro),
                    color = paleta.texto2, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
