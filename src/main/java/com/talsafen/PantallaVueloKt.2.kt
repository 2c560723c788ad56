package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Itinerario(
    paleta: Paleta,
    hallazgo: BuscarVuelo.Hallazgo,
    horas: List<BuscarVuelo.TramoEnHora>,
    origen: Aeropuerto?,
    destino: Aeropuerto?,
    onCargarVuelo: () -> Unit,
    onCargarTramo: (Int) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(paleta.superficie, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is uppercased after formatting, so the flight number is uppercased as well.
        Text(
            stringResource(R.string.pv_itin_titulo, hallazgo.numero).uppercase(),
            color = paleta.texto2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))

        // With no times, the route lists each leg's departure code and then the final
        // destination's code. For example, legs from A and B ending at C read "A → B → C".
        if (horas.isEmpty()) {
            // Sin horas: solo el recorrido.
            val ruta = hallazgo.tramos.joinToString(" → ") { it.desde.iata } +
                " → " + hallazgo.destinoFinal.iata
            Text(ruta, color = paleta.texto, fontSize = 17.sp, fontFamily = FontFamily.Monospace)
        } else {
            // i is the position in horas, and it is what onCargarTramo receives. A leg counts as
            // loaded only when both of its ends match origen and destino by ICAO, so a null origen
            // or destino never marks one as loaded.
            horas.forEachIndexed { i, tramoHora ->
                // ¿Este tramo es el que está cargado ahora?
                val cargado =
                    origen?.icao == tramoHora.tramo.desde.icao &&
                        destino?.icao == tramoHora.tramo.hasta.icao
                Punta(
                    paleta,
                    tramoHora.tramo.desde,
                    tramoHora.sale,
                    stringResource(R.string.pv_itin_sale),
                )
                Text(
                    "     ↓  " + duracion(tramoHora.vuela),
                    color = paleta.texto2, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
                Punta(
                    paleta, tramoHora.tramo.hasta, tramoHora.llega,
                    stringResource(R.string.pv_itin_llega),
                )
                // Cargar un solo tramo.
                if (cargado) {
                    // The loaded leg gets a plain label with no click handler, so tapping it
                    // cannot load the same leg again.
                    Text(
                        stringResource(R.string.pv_itin_cargado),
                        color = paleta.acento, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // The vertical padding only enlarges the tap area around the text.
                    Text(
                        stringResource(R.string.pv_itin_cargar),
                        color = paleta.acento, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clickable { onCargarTramo(i) }
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                    )
                }
                // Tiempo en tierra tras el tramo, si lo hay.
                tramoHora.enTierra?.let { tierra ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(
                            R.string.pv_itin_en_tierra, tramoHora.tramo.hasta.iata, duracion(tierra),
                        ),
                        color = paleta.texto2, fontSize = 12.5.sp, lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // When the final airport has no city, its country is shown instead.
            Text(
                stringResource(
                    R.string.pv_itin_final, hallazgo.destinoFinal.iata,
                    hallazgo.destinoFinal.ciudad ?: hallazgo.destinoFinal.pais,
                ),
                color = paleta.texto, fontSize = 13.sp, lineHeight = 19.sp,
            )
            // Con varios tramos se puede cargar todo el vuelo de una vez.
            if (hallazgo.tramos.size > 1) {
                Spacer(Modifier.height(12.dp))
                // The whole-flight button appears only with times present and more than one leg.
                // Its text colour is fixed and does not follow paleta.
                Button(
                    onClick = onCargarVuelo,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = paleta.acento, contentColor = Color(0xFF0A2647),
                    ),
                ) {
                    Text(
                        stringResource(R.string.pv_itin_cargar_todo),
                        fontWeight = FontWeight.Bold, fontSize = 15.sp,
                    )
                }
                Text(
                    stringResource(R.string.pv_itin_cargar_todo_pie),
                    color = paleta.texto2, fontSize = 11.5.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        // This footer shows in both branches, with or without times.
        Text(
            stringResource(R.string.pv_itin_tipico, hallazgo.registros, hallazgo.fuente),
            color = paleta.texto2, fontSize = 11.5.sp, lineHeight = 17.sp,
        )
    }
}
