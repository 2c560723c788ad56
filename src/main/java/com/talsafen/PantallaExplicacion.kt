/*
 * Builds the explanation screen: a scrollable column with a title row, a box that decodes the
 * saved METAR, and three expandable glossary sections. The METAR aerodrome is chosen once per
 * flight and its groups are decoded once per aerodrome, both through `remember`, so recomposition
 * does not repeat that work. The avionics and main sections receive the current position to show
 * real values next to their terms, and the weather section receives no data. `Seccion`, `Rotulo`
 * and `Caja` give every block the same label and rounded, translucent background.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/**
 * Glosario de un toque: qué significa cada parámetro/indicador, en lenguaje simple.
 * Decodifica el METAR guardado y cada término se despliega al tocarlo; si hay dato real,
 * se muestra junto al término.
 */
@Composable
fun PantallaExplicacion(p: Paleta, posicion: Posicion?, vuelo: Vuelo?, alVolver: () -> Unit) {
    // The context is read here in the composable body because the `remember` block below cannot
    // read composition locals itself.
    val contexto = LocalContext.current
    // Aeródromo de destino del vuelo; si no está en el paquete guardado, el primero disponible.
    val aerodromo = remember(vuelo) {
        val clima = Clima.guardado(contexto)
        clima?.aerodromos?.firstOrNull { it.icao == vuelo?.destino?.icao } ?: clima?.aerodromos?.firstOrNull()
    }
    // A null raw METAR is passed straight to the decoder. The empty-list check below then decides
    // between the placeholder and the decoded table.
    val grupos = remember(aerodromo) { Explicacion.decodificarMetar(aerodromo?.metarCrudo) }

    Column(
        modifier = Modifier.fillMaxSize().background(p.fondo)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Text(stringResource(R.string.ex_titulo), color = p.texto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.volver), color = p.acento, fontSize = 14.sp,
                modifier = Modifier.clickable { alVolver() })
        }
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.ex_subtitulo), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)

        Spacer(Modifier.height(22.dp)); Rotulo(p, stringResource(R.string.ex_seccion_metar))
        // An empty group list shows only the "no METAR" text, so the raw line and the table never
        // appear without decoded content.
        if (grupos.isEmpty()) {
            Caja(p) {
                Text(stringResource(R.string.ex_sin_metar), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
            }
        } else {
            Caja(p) {
                // The raw string and its divider are skipped when `metarCrudo` is null, leaving
                // only the decoded rows.
                aerodromo?.metarCrudo?.let {
                    Text(it, color = p.texto2, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = p.borde)
                    Spacer(Modifier.height(10.dp))
                }
                grupos.forEach { g ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                        // The fixed 84 dp width keeps every meaning in one aligned column, and
                        // `weight(1f)` on the meaning text takes the remaining row width.
                        Text(g.crudo, color = p.acento, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.width(84.dp))
                        Text(g.significa, color = p.texto, fontSize = 12.5.sp, lineHeight = 18.sp,
                            modifier = Modifier.weight(1f))
                    }
                }
            }
        }

        // `Explicacion.deAvionica` and `Explicacion.dePrincipal` get a nullable position, and
        // `deClima` gets nothing, so only the first two can fill in `ejemplo`.
        Seccion(p, R.string.ex_seccion_avionica, Explicacion.deAvionica(posicion))
        Seccion(p, R.string.ex_seccion_principal, Explicacion.dePrincipal(posicion))
        Seccion(p, R.string.ex_seccion_clima, Explicacion.deClima())
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Draws a section label followed by one tappable card per term. Each card toggles its explanation
 * open or closed.
 */
@Composable
private fun Seccion(paleta: Paleta, titulo: Int, terminos: List<Explicacion.Termino>) {
    Spacer(Modifier.height(22.dp)); Rotulo(paleta, stringResource(titulo))
    terminos.forEach { t ->
        var abierto by remember { mutableStateOf(false) }
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .clickable { abierto = !abierto }
            .padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(t.titulo), color = paleta.texto, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The closed marker is "+", and the open marker is the minus-sign character, in a
                // monospace font so both are the same width.
                Text(if (abierto) "−" else "+", color = paleta.acento, fontSize = 20.sp,
                    fontFamily = FontFamily.Monospace)
            }
            // The user's value appears whether or not the card is open, but only when the term
            // provides one.
            t.ejemplo?.let {
                Text(stringResource(R.string.ex_tu_dato, it), color = paleta.acento, fontSize = 12.sp)
            }
            if (abierto) {
                Spacer(Modifier.height(10.dp))
                Text(stringResource(t.texto), color = paleta.texto2, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * Small letter-spaced section label with a fixed 8 dp gap below, used above the METAR box and
 * every section.
 */
@Composable
private fun Rotulo(paleta: Paleta, s: String) {
    Text(s, color = paleta.texto2, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.2.sp)
    Spacer(Modifier.height(8.dp))
}

/**
 * Container with the same 12 dp rounded, 28 % opacity surface as the term cards, so the METAR box
 * matches the rest of the screen.
 */
@Composable
private fun Caja(paleta: Paleta, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) { content() }
}
