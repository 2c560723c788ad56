package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
private fun Rotulo(paleta: Paleta, texto: String) {
    Text(
        text = texto.uppercase(),
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
        color = paleta.texto2,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}

@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(paleta.tarjeta)
            .border(1.dp, paleta.borde, RoundedCornerShape(14.dp))
            .padding(14.dp),
        content = contenido
    )
}

@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String, extra: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(etiqueta, color = paleta.texto2, fontSize = 13.sp)
        Text(valor, color = paleta.texto, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
    if (extra != null) {
        Text(extra, color = paleta.texto2.copy(alpha = 0.8f), fontSize = 11.sp)
    }
}

/**
 * Keeps only the "YYYY-MM-DDTHH:MM" prefix and returns its "HH:MM". Input shorter than 16
 * characters or unparsable falls back to the raw prefix instead of throwing.
 */
private fun horaDe(iso: String): String =
    runCatching { LocalDateTime.parse(iso.substring(0, 16)).toString().substring(11, 16) }.getOrDefault(iso.take(16))

private fun fechaCorta(iso: String): String {
    // Anything shorter than a full date and minute, including an empty string, is returned
    // unchanged.
    if (iso.length < 16) return iso
    val meses = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    // A month field outside 1..12 or not numeric returns the raw 16-character prefix, so no month
    // name is guessed.
    val mes = iso.substring(5, 7).toIntOrNull()?.let { meses.getOrNull(it - 1) } ?: return iso.take(16)
    return "${iso.substring(8, 10)} $mes ${iso.substring(11, 16)} hora Z"
}

/**
 * Zero latitude counts as N and zero longitude as E. "%.2f" follows the default locale, so the
 * decimal separator may be a comma. For example, -33.456, -70.66 gives "33.46°S 70.66°O".
 */
private fun coord(lat: Double, lon: Double): String {
    val ns = if (lat >= 0) "N" else "S"
    val ew = if (lon >= 0) "E" else "O"
    return "%.2f°$ns %.2f°$ew".format(abs(lat), abs(lon))
}

private val MESES_AM = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

private fun hitoAmigable(v: Vuelo): String {
    // Any exception inside this block, such as a short string or a bad index, falls through to the
    // value after it.
    runCatching {
        val autoritaria = v.esSimulacro || v.refrescadoMs != 0L ||
                (v.emitidoUtc.isNotBlank() && v.sobrekm > 0)
        if (autoritaria) {
            val segundo = v.emitidoUtc.substring(6, 8).toInt()
            val mes = MESES_AM[v.emitidoUtc.substring(4, 6).toInt() - 1]
            return "${v.emitidoUtc.substring(8, 10)} $mes ${v.emitidoUtc.substring(11, 13)}:${v.emitidoUtc.substring(13, 15)}" +
                (if (segundo >= 30) ":${"%02d".format(segundo)}" else "")
        }
        val partida = Instant.parse(v.dobleSalida).atZone(ZoneId.systemDefault())
        v.dobleEscala?.let {
            return "llegas al ${v.origen.icao}, a las ${"%02d:%02d".format(partida.hour, partida.minute)}"
        }
        // Minutes are shown as hours plus zero-padded minutes with no separator: 150 gives "
        // +2h30", 120 gives " +2h", and 0 or less adds nothing.
        val minutos = v.enlaceAereoMin()
        val mas = if (minutos > 0) {
            " +${minutos / 60}h" + (if (minutos % 60 == 0) "" else "${"%02d".format(minutos % 60)}")
        } else ""
        val llegada = "${"%02d:%02d".format(partida.hour, partida.minute)}$mas"
        // When the leg's destination differs from the final one, both codes are shown.
        val sitio = if (v.destino.icao == v.destinoFinal.icao) v.destino.icao else "${v.destino.icao} ≠ ${v.destinoFinal.icao}"
        return "llegas $sitio, $llegada"
    }
    return matchboxSeguro(v.destino.icao)
}

@Composable
private fun Contenido(
    paleta: Paleta,
    paquete: Clima.Paquete,
    vuelo: Vuelo,
    posicion: Posicion,
    alRefrescar: () -> Unit
) {
    Caja(paleta) {
        Text(
            stringResource(R.string.cl_emitido, fechaCorta(paquete.generadoUtc)),
            color = paleta.texto2, fontSize = 12.sp
        )
        if (paquete.aviso != null) {
            Spacer(Modifier.height(8.dp))
            Text(paquete.aviso, color = paleta.alerta, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.cl_actualizar),
            modifier = Modifier.clickable { alRefrescar() },
            color = paleta.acento, fontSize = 13.sp
        )
    }

    val espacio = 16.dp
    Spacer(Modifier.height(espacio))
    FotoDelCielo(paleta, vuelo)

    // Tramo más inestable de la ruta, situado junto al lugar conocido más cercano si lo hay.
    val peor = paquete.peorTramo
    // The block needs both a worst segment and its description; a segment without a description
    // shows nothing.
    val inestable = peor?.inestabilidad
    if (peor != null && inestable != null) {
        Spacer(Modifier.height(espacio))
        Rotulo(paleta, stringResource(R.string.cl_donde_mueve))
        Caja(paleta) {
            Text(inestable, color = paleta.acento, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The lookup is keyed only on the coordinates, so it reruns when the point moves, not
            // on every recomposition.
            val cerca = remember(peor.lat, peor.lon) {
                if (Lugares.cargado) Lugares.masCercano(peor.lat, peor.lon, 600.0) else null
            }
            Text(
                cerca?.let { stringResource(R.string.cl_alrededor_lugar, horaDe(peor.horaUtc), it.lugar.nombre, it.lugar.pais) }
                    ?: stringResource(R.string.cl_alrededor_coord, horaDe(peor.horaUtc), coord(peor.lat, peor.lon)),
                color = paleta.texto, fontSize = 13.5.sp, lineHeight = 19.sp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.cl_cape_limite),
                color = paleta.texto2, fontSize = 10.5.sp, lineHeight = 15.sp
            )
        }
    }

    // Viento en crucero punto a punto: componente de cola o de frente respecto al rumbo,
    // y al final la media de los puntos con dato.
    Spacer(Modifier.height(espacio))
    Rotulo(paleta, stringResource(R.string.cl_viento_crucero))
    Caja(paleta) {
        var suma = 0.0
        var contados = 0
        // Points without a forecast get no row and do not count toward the average.
        paquete.ruta.forEachIndexed { i, punto ->
            if (punto.sinPronostico) return@forEachIndexed
            // Rumbo del tramo en el sentido del vuelo; sin puntos vecinos, hacia el destino.
            val siguiente = paquete.ruta.getOrNull(i + 1)
            val anterior = paquete.ruta.getOrNull(i - 1)
            // Bearing runs toward the next point. The last point uses the bearing from the
            // previous point to itself. A route of one point aims at the destination.
            val rumbo = when {
                siguiente != null -> Geo.rumboInicial(punto.lat, punto.lon, siguiente.lat, siguiente.lon)
                anterior != null -> Geo.rumboInicial(anterior.lat, anterior.lon, punto.lat, punto.lon)
                else -> Geo.rumboInicial(punto.lat, punto.lon, vuelo.destino.lat, vuelo.destino.lon)
            }
            // A positive component is labelled tailwind and a negative one headwind. A null still
            // gets a row but is left out of the average.
            val cola = punto.componente(rumbo)
            if (cola != null) { suma += cola; contados++ }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    horaDe(punto.horaUtc),
                    modifier = Modifier.width(52.dp),
                    color = paleta.texto2,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    punto.vientoKmH?.let { stringResource(R.string.cl_kmh, it.roundToInt()) }
                        ?: stringResource(R.string.sin_dato),
                    modifier = Modifier.width(72.dp),
                    color = paleta.texto2,
                    fontSize = 11.5.sp
                )
                // Only more than 15 either way is called tail or head. Anything from -15 to 15 is
                // shown as crosswind, and the colours below use the same cut-off.
                val nota = when {
                    cola == null -> stringResource(R.string.sin_dato)
                    cola > 15 -> stringResource(R.string.cl_cola, cola.roundToInt())
                    cola < -15 -> stringResource(R.string.cl_frente, abs(cola).roundToInt())
                    else -> stringResource(R.string.cl_de_costado)
                }
                Text(
                    nota,
                    modifier = Modifier.weight(1f),
                    color = when {
                        cola == null -> paleta.texto2
                        cola > 15 -> paleta.acento
                        cola < -15 -> paleta.alerta
                        else -> paleta.texto2
                    },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    punto.tempCrucero?.let { stringResource(R.string.cl_grados, it.roundToInt()) } ?: "",
                    color = paleta.texto2,
                    fontSize = 11.sp
                )
            }
        }
        // The average uses only points with a component. With none, the summary is hidden, which
        // also avoids dividing by zero. For example, components 20, -10 and null give (20 - 10) /
        // 2 = 5, which is shown as no notable wind.
        if (contados > 0) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = paleta.borde)
            Spacer(Modifier.height(8.dp))
            val media = suma / contados
            Text(
                when {
                    media > 15 -> stringResource(R.string.cl_promedio_cola, media.roundToInt())
                    media < -15 -> stringResource(R.string.cl_promedio_frente, abs(media).roundToInt())
                    else -> stringResource(R.string.cl_promedio_nada)
                },
                color = paleta.texto, fontSize = 13.sp, lineHeight = 19.sp
            )
        }
    }

    for (ae in paquete.aerodromos) {
        Spacer(Modifier.height(espacio))
        // The destination's heading gets an extra marker by matching its code.
        Rotulo(paleta, ae.icao + if (ae.icao == vuelo.destino.icao) stringResource(R.string.cl_tu_destino) else "")
        Caja(paleta) {
            if (ae.nombre != null && ae.nombre.isNotBlank()) {
                Text(ae.nombre, color = paleta.texto2, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
            }
            Text(
                Clima.categoriaEnPalabras(ae.categoria),
                color = if (ae.categoria == "IFR" || ae.categoria == "LIFR") paleta.alerta else paleta.acento,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            ae.tempC?.let { Dato(paleta, stringResource(R.string.cl_temperatura), stringResource(R.string.cl_celsius, it)) }
            ae.vientoKt?.let {
                Dato(
                    paleta,
                    stringResource(R.string.cl_viento),
                    ae.vientoDe?.let { d -> stringResource(R.string.cl_viento_valor, it, d) } ?: stringResource(R.string.cl_viento_valor_simple, it),
                    ae.vientoDe?.let { d -> stringResource(R.string.cl_viene_del, Geo.rosa(d)) }
                )
            }
            ae.visibilidadM?.let {
                val txt = when {
                    // From 5000 up, visibility is shown in km as a decimal (8000 → 8.0); below
                    // that, in metres.
                    it >= 5000 -> stringResource(R.string.cl_vis_km, it / 1000.0)
                    else -> stringResource(R.string.cl_vis_m, it)
                }
                // The "or more" flag wraps whichever unit was chosen.
                Dato(paleta, stringResource(R.string.cl_visibilidad), if (ae.visibilidadOMas) stringResource(R.string.cl_vis_o_mas, txt) else txt)
            }
            ae.qnhHPa?.let {
                Dato(paleta, stringResource(R.string.cl_qnh), stringResource(R.string.cl_qnh_valor, it), stringResource(R.string.cl_qnh_pie))
            }
            // The raw report and its translation appear only when there is non-blank text; the
            // header date comes from the observation time.
            if (!ae.metarCrudo.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.cl_metar, fechaCorta(ae.observadoUtc)), color = paleta.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.cl_metar_pie), color = paleta.texto2.copy(alpha = 0.7f), fontSize = 9.5.sp)
                Spacer(Modifier.height(4.dp))
                Text(ae.metarCrudo, color = paleta.texto, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
                Traduccion(paleta, ae.metarCrudo)
            }
            if (!ae.tafCrudo.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.cl_taf, fechaCorta(ae.tafEmitidoUtc)), color = paleta.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.cl_taf_pie), color = paleta.texto2.copy(alpha = 0.7f), fontSize = 9.5.sp)
                Spacer(Modifier.height(4.dp))
                Text(ae.tafCrudo, color = paleta.texto, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
                Traduccion(paleta, ae.tafCrudo)
            }
        }
    }

    Spacer(Modifier.height(18.dp))
    Text(
        stringResource(R.string.cl_fuentes),
        color = paleta.texto2.copy(alpha = 0.7f),
        fontSize = 10.5.sp,
        lineHeight = 15.sp
    )
}
