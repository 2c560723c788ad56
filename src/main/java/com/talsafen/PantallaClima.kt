/*
 * Builds the weather screen in Compose: a card with current conditions at the device position and,
 * when there is a flight, a route package with the cloud or rain image, the most unstable stretch,
 * cruise winds point by point, and aerodrome reports. PantallaClima holds the package and a retry
 * counter, and a LaunchedEffect keyed on both reads the cache and downloads on the IO dispatcher
 * when needed. ClimaDeAca does the same for local weather, keyed on whole degrees of position,
 * then passes its result to Pronostico, which draws the hourly strip and the per-day range bars.
 * Caja, Rotulo and Dato give the shared card, heading and row styling, and the text helpers cut
 * ISO timestamps at fixed character positions.
 */
package com.talsafen

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Trae el tiempo de acá. */
fun cargarClimaDeAca(pos: Posicion, clima: MutableState<ClimaAqui?>) {
    // Only a non-null result replaces the state, so a failed request leaves the earlier value on
    // screen. ClimaDeAca calls this inside withContext(Dispatchers.IO), so the state is written
    // from that dispatcher.
    ClimaLocal.pedir(pos.lat, pos.lon)?.let { clima.value = it }
}

/** Baja el paquete del tiempo para el vuelo. */
fun cargarPaquete(contexto: Context, v: Vuelo, estado: MutableState<Clima.Paquete?>) {
    // Works like cargarClimaDeAca: when Clima.bajar returns null the state keeps its previous
    // package.
    Clima.bajar(contexto, v)?.let { estado.value = it }
}

/**
 * La pantalla del clima.
 * Muestra el clima de la ruta del vuelo activo y el clima de donde está parado
 * ahora.
 */
@Composable
fun PantallaClima(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit) {
    val context = LocalContext.current
    // Starts null each time the screen enters composition; only the effect below fills it.
    var paquete by remember { mutableStateOf<Clima.Paquete?>(null) }
    // While true, the when block below shows the downloading card even if a cached package is
    // already in paquete.
    var bajando by remember { mutableStateOf(false) }
    // A counter whose only job is to be an effect key: each increment from Reintentar or
    // Actualizar runs the effect again.
    var intento by remember { mutableIntStateOf(0) }

    // Al entrar (y cada vez que se toca Reintentar) se mira el caché y, si el clima
    // era de otro vuelo, ya no hay caché o es viejo, se baja uno nuevo.
    LaunchedEffect(vuelo, intento) {
        // With no flight the effect stops and paquete keeps whatever it held; the screen still
        // shows the no-flight card because that branch is checked first.
        val v = vuelo ?: return@LaunchedEffect
        // A cached package counts only if both route ends match by ICAO code; a package for the
        // same origin but another destination is treated as no cache.
        val guardado = Clima.guardado(context)?.takeIf { it.desde == v.origen.icao && it.hasta == v.destino.icao }
        // Shows the matching cache at once; when it is fresh enough, this is the only assignment
        // and no network call happens.
        paquete = guardado
        // Sin caché o con más de 6 horas: se baja otro.
        if (guardado == null || Clima.antiguoEnHoras(guardado) > 6) {
            // The age test is strictly greater than 6, so an age of exactly 6 keeps the cache;
            // tapping refresh on a fresher package only redisplays it.
            bajando = true
            // Changing vuelo or intento cancels this coroutine, and the block then starts again
            // with the new keys.
            withContext(Dispatchers.IO) {
                Clima.bajar(context, v)
                // The shown package comes from rereading the cache, not from the return value of
                // Clima.bajar.
                paquete = Clima.guardado(context)
            }
            // Reached only after withContext returns, which hands the screen from the downloading
            // card to the when branches below.
            bajando = false
        }
    }

    // The whole screen scrolls as one column; the hourly strip further down scrolls sideways
    // inside it.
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
            // The screen does no navigation itself; leaving is left entirely to the caller through
            // alVolver.
            Text(stringResource(R.string.volver), color = p.acento, fontSize = 14.sp,
                modifier = Modifier.clickable { alVolver() })
        }
        Spacer(Modifier.height(16.dp))

        // Sin ubicación, la fila no está.
        if (posicion != null) { ClimaDeAca(p, posicion); Spacer(Modifier.height(20.dp)) }

        when {
            // Branch order sets priority: no flight, then downloading, then no package, then
            // content. For example, with a flight and a 7-hour-old matching cache, the downloading
            // card appears first, and the content appears only after the download finishes.
            vuelo == null -> Caja(p) {
                Text(stringResource(R.string.cl_sin_vuelo), color = p.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.cl_sin_vuelo_pie), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Mientras se baja, la pantalla se actualiza sola cuando termina.
            bajando -> Caja(p) { Text(stringResource(R.string.cl_bajando), color = p.texto2, fontSize = 14.sp) }
            // Sin caché: hay vuelo pero no se pudo bajar el clima.
            paquete == null -> Caja(p) {
                // Reached when there is a flight, no download is running and no matching cache was
                // found or the reread left nothing.
                Text(stringResource(R.string.cl_sin_pronostico), color = p.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.cl_sin_pronostico_pie), color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(12.dp))
                // Incrementing intento reruns the effect, which downloads again because paquete
                // had no matching cache.
                Text(stringResource(R.string.cl_intentar), color = p.acento, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { intento++ })
            }
            else -> paquete?.let { Contenido(p, it, vuelo, posicion) { intento++ } }
        }

        // Bottom margin so the last card does not touch the screen edge when scrolled to the end.
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Lays out the package sections in a fixed order: header, image, unstable stretch, cruise wind,
 * then one card per aerodrome. alRefrescar goes back to the parent's intento counter.
 */
@Composable
private fun Contenido(
    paleta: Paleta,
    paquete: Clima.Paquete,
    vuelo: Vuelo,
    posicion: Posicion?,
    alRefrescar: () -> Unit
) {
    // Header card: issue time, an optional warning and the refresh link.
    Caja(paleta) {
        Text(
            stringResource(R.string.cl_emitido, fechaCorta(paquete.generadoUtc)),
            color = paleta.texto2, fontSize = 12.sp
        )
        // The warning line and its spacer appear only when the package carries one.
        if (paquete.aviso != null) {
            Spacer(Modifier.height(8.dp))
            Text(paquete.aviso, color = paleta.alerta, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(8.dp))
        // Refreshing goes through the parent effect, so it downloads only when the cache is
        // missing, belongs to another route or is older than 6 hours.
        Text(
            stringResource(R.string.cl_actualizar),
            modifier = Modifier.clickable { alRefrescar() },
            color = paleta.acento, fontSize = 13.sp
        )
    }

    // Shared vertical gap between sections; each section puts it above itself.
    val espacio = 16.dp
    Spacer(Modifier.height(espacio))
    // FotoDelCielo may draw nothing, but the spacer above it is still drawn.
    FotoDelCielo(paleta, vuelo)

    // Tramo más inestable de la ruta, situado junto al lugar conocido más cercano si lo hay.
    val peor = paquete.peorTramo
    // The section needs both a worst stretch and its instability text; if either is missing, it is
    // left out.
    val inestable = peor?.inestabilidad
    if (peor != null && inestable != null) {
        Spacer(Modifier.height(espacio))
        Rotulo(paleta, stringResource(R.string.cl_donde_mueve))
        Caja(paleta) {
            Text(inestable, color = paleta.acento, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // Remembered on the coordinates, so the nearest-place search is not repeated on every
            // recomposition; 600.0 is passed as the search limit. When places are not loaded or
            // nothing is found, the text falls back to coordinates.
            val cerca = remember(peor.lat, peor.lon) {
                if (Lugares.cargado) Lugares.masCercano(peor.lat, peor.lon, 600.0) else null
            }
            // Both strings start with the stretch hour cut from its timestamp, followed by either
            // the place name and country or formatted coordinates.
            Text(
                cerca?.let { stringResource(R.string.cl_alrededor_lugar, horaDe(peor.horaUtc), it.lugar.nombre, it.lugar.pais) }
                    ?: stringResource(R.string.cl_alrededor_coord, horaDe(peor.horaUtc), coord(peor.lat, peor.lon)),
                color = paleta.texto, fontSize = 13.5.sp, lineHeight = 19.sp
            )
            // Small footnote shown under every unstable-stretch card.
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
    // Rows are built in route order; points without a forecast get no row at all.
    Rotulo(paleta, stringResource(R.string.cl_viento_crucero))
    Caja(paleta) {
        // These totals are local to this composition pass, so they start at zero on each
        // recomposition and sum only the rows drawn now.
        var suma = 0.0
        var contados = 0
        // A skipped point adds no row and does not count toward the average.
        paquete.ruta.forEachIndexed { i, punto ->
            if (punto.sinPronostico) return@forEachIndexed
            // Rumbo del tramo en el sentido del vuelo; sin puntos vecinos, hacia el destino.
            val siguiente = paquete.ruta.getOrNull(i + 1)
            // Neighbours are used for the bearing even when they have no forecast themselves.
            val anterior = paquete.ruta.getOrNull(i - 1)
            // For a three-point route, points 0 and 1 take the bearing toward the next point, and
            // point 2 takes the bearing from point 1 to itself. A route with a single point aims
            // at the destination.
            val rumbo = when {
                siguiente != null -> Geo.rumboInicial(punto.lat, punto.lon, siguiente.lat, siguiente.lon)
                anterior != null -> Geo.rumboInicial(anterior.lat, anterior.lon, punto.lat, punto.lon)
                else -> Geo.rumboInicial(punto.lat, punto.lon, vuelo.destino.lat, vuelo.destino.lon)
            }
            // The code below treats positive values as tailwind and negative values as headwind;
            // null means no usable data for this point.
            val cola = punto.componente(rumbo)
            // Only points with a component count toward the average, so points with null wind
            // lower contados but not suma.
            if (cola != null) { suma += cola; contados++ }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Fixed-width columns keep hours and speeds lined up from row to row.
                Text(
                    horaDe(punto.horaUtc),
                    modifier = Modifier.width(52.dp),
                    color = paleta.texto2,
                    fontSize = 11.5.sp,
                    fontFamily = FontFamily.Monospace
                )
                // Speed is rounded to an integer; a missing value shows the no-data text.
                Text(
                    punto.vientoKmH?.let { stringResource(R.string.cl_kmh, it.roundToInt()) }
                        ?: stringResource(R.string.sin_dato),
                    modifier = Modifier.width(72.dp),
                    color = paleta.texto2,
                    fontSize = 11.5.sp
                )
                // The bounds are strict: 15.0 reads as crosswind, 15.4 as tailwind 15, and -20.4
                // as headwind 20.
                val nota = when {
                    cola == null -> stringResource(R.string.sin_dato)
                    cola > 15 -> stringResource(R.string.cl_cola, cola.roundToInt())
                    cola < -15 -> stringResource(R.string.cl_frente, abs(cola).roundToInt())
                    else -> stringResource(R.string.cl_de_costado)
                }
                // The colour follows the same ±15 thresholds as the text: accent for tail, alert
                // for head, secondary for the rest.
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
                // When there is no cruise temperature, an empty string keeps the row layout
                // without showing a placeholder.
                Text(
                    punto.tempCrucero?.let { stringResource(R.string.cl_grados, it.roundToInt()) } ?: "",
                    color = paleta.texto2,
                    fontSize = 11.sp
                )
            }
        }
        // The average block appears only if at least one point gave a component. For example, 30,
        // -10 and 5 give 25/3 ≈ 8.3, which shows the neutral text.
        if (contados > 0) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = paleta.borde)
            Spacer(Modifier.height(8.dp))
            // The average uses the same ±15 bands as the per-point notes.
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

    // One card per aerodrome, in the order the package lists them.
    for (ae in paquete.aerodromos) {
        Spacer(Modifier.height(espacio))
        // The destination marker is added only when the ICAO code equals the flight's destination.
        Rotulo(paleta, ae.icao + if (ae.icao == vuelo.destino.icao) stringResource(R.string.cl_tu_destino) else "")
        Caja(paleta) {
            // A blank name is treated like a missing one.
            if (ae.nombre != null && ae.nombre.isNotBlank()) {
                Text(ae.nombre, color = paleta.texto2, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
            }
            // Only IFR and LIFR use the alert colour; any other category, unknown ones included,
            // uses the accent colour.
            Text(
                Clima.categoriaEnPalabras(ae.categoria),
                color = if (ae.categoria == "IFR" || ae.categoria == "LIFR") paleta.alerta else paleta.acento,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            // Each Dato row appears only when its value is present, so cards can differ in length.
            ae.tempC?.let { Dato(paleta, stringResource(R.string.cl_temperatura), stringResource(R.string.cl_celsius, it)) }
            // With a known direction, the value includes it and the note adds the compass point
            // from Geo.rosa; without one, only the speed is shown and there is no note.
            ae.vientoKt?.let {
                Dato(
                    paleta,
                    stringResource(R.string.cl_viento),
                    ae.vientoDe?.let { d -> stringResource(R.string.cl_viento_valor, it, d) } ?: stringResource(R.string.cl_viento_valor_simple, it),
                    ae.vientoDe?.let { d -> stringResource(R.string.cl_viene_del, Geo.rosa(d.toDouble())) }
                )
            }
            // At 5000 or more, the value is divided by 1000.0 for the km format, so 9999 becomes
            // 9.999; below that, metres are shown as they are. The "or more" wrapper goes around
            // either form.
            ae.visibilidadM?.let {
                val txt = when {
                    it >= 5000 -> stringResource(R.string.cl_vis_km, it / 1000.0)
                    else -> stringResource(R.string.cl_vis_m, it)
                }
                Dato(paleta, stringResource(R.string.cl_visibilidad), if (ae.visibilidadOMas) stringResource(R.string.cl_vis_o_mas, txt) else txt)
            }
            // QNH gets an explanatory note under its label.
            ae.qnhHPa?.let {
                Dato(paleta, stringResource(R.string.cl_qnh), stringResource(R.string.cl_qnh_valor, it), stringResource(R.string.cl_qnh_pie))
            }
            // The METAR block shows its observation time, the raw text and then the group-by-group
            // decoding.
            if (!ae.metarCrudo.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.cl_metar, fechaCorta(ae.observadoUtc)), color = paleta.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.cl_metar_pie), color = paleta.texto2.copy(alpha = 0.7f), fontSize = 9.5.sp)
                Spacer(Modifier.height(4.dp))
                Text(ae.metarCrudo, color = paleta.texto, fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
                // Traduccion returns without drawing anything when it decodes no groups.
                Traduccion(paleta, ae.metarCrudo)
            }
            // The TAF text is also passed to the METAR decoder.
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

    // Sources footnote, shown once after all aerodrome cards.
    Spacer(Modifier.height(18.dp))
    Text(
        stringResource(R.string.cl_fuentes),
        color = paleta.texto2.copy(alpha = 0.7f),
        fontSize = 10.5.sp,
        lineHeight = 15.sp
    )
}

/**
 * Every heading carries its own 6 dp gap below it, so callers add spacing only above.
 */
@Composable
private fun Rotulo(paleta: Paleta, s: String) {
    Text(
        s, color = paleta.texto2, fontSize = 9.5.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp,
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * The content runs in ColumnScope, so callers can use Column modifiers such as weight; the surface
 * colour is drawn at 28 % alpha over the screen background.
 */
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
    // The label column takes the leftover width through weight, which pushes the value to the
    // right edge; the optional note sits under the label.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(etiqueta, color = paleta.texto2, fontSize = 12.5.sp)
            if (nota != null) Text(
                nota, color = paleta.texto2.copy(alpha = 0.65f), fontSize = 10.sp,
            )
        }
        Text(
            valor, color = paleta.texto, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
        )
    }
}

/** "YYYY-MM-DDTHH:MM" → "HH:MM"; si no se puede leer, "—". */
private fun horaDe(iso: String?): String =
    if (iso != null && iso.length >= 16) iso.substring(11, 16) else "—"

/**
 * Takes characters by position from "YYYY-MM-DDTHH:MM…" and gives "DD/MM HH:MM" without any
 * time-zone change. Anything shorter than 16 characters, or null, gives "—".
 */
private fun fechaCorta(iso: String?): String =
    if (iso != null && iso.length >= 16) "${iso.substring(8, 10)}/${iso.substring(5, 7)} ${iso.substring(11, 16)}" else "—"

/**
 * Prints absolute values to one decimal and leaves the sign to Geo's hemisphere words.
 * String.format uses the default locale here, so the decimal separator can be a comma.
 */
private fun coord(lat: Double, lon: Double): String =
    "%.1f° %s %.1f° %s".format(
        abs(lat), Geo.latEnLetras(lat),
        abs(lon), Geo.lonEnLetras(lon),
    )

// Tarjeta del clima actual para una posición: pide el clima cuando hace falta, muestra
// un aviso mientras espera y arma temperatura, viento, humedad y horas del sol.
@Composable
private fun ClimaDeAca(paleta: Paleta, posicion: Posicion) {
    // Each card starts from ClimaLocal.guardado(), so an earlier result shows at once before any
    // request.
    val contexto = LocalContext.current
    // Arrancamos con el clima guardado; si hace falta, lo pedimos en segundo plano.
    val clima = remember { mutableStateOf(ClimaLocal.guardado()) }
    // Only chooses which waiting text appears while there is no data yet.
    var pidiendo by remember { mutableStateOf(false) }
    // Reaccionamos solo al cruce de otro grado entero de latitud/longitud. Si toca pedir,
    // lo hacemos en un hilo (Dispatchers.IO): la llamada de red no corre en el hilo de la interfaz.
    LaunchedEffect(posicion.lat.toInt(), posicion.lon.toInt()) {
        // toInt truncates, so moving from 10.1 to 10.9 does not relaunch the effect, but 10.9 to
        // 11.1 does. Values on either side of zero, such as -0.5 and 0.5, share the key 0.
        // hayQuePedir still decides whether a request is made.
        if (ClimaLocal.hayQuePedir(posicion.lat, posicion.lon)) {
            // Set before leaving the main dispatcher, so the waiting text can show while the
            // request runs.
            pidiendo = true
            // cargarClimaDeAca writes the state, and pidiendo goes back to false only after it
            // returns.
            withContext(Dispatchers.IO) { cargarClimaDeAca(posicion, clima) }
            pidiendo = false
        }
    }

    // The heading is drawn in both branches, including before any data arrives.
    Rotulo(paleta, stringResource(R.string.ca_titulo))
    val c = clima.value
    // With no data, only the waiting card is drawn; the early return also skips the forecast.
    if (c == null) {
        // Sin dato todavía: avisamos si lo estamos pidiendo o si no hay conexión.
        Caja(paleta) {
            Text(
                if (pidiendo) stringResource(R.string.ca_pidiendo)
                else stringResource(R.string.ca_sin_conexion),
                color = paleta.texto2, fontSize = 13.sp, lineHeight = 19.sp
            )
        }
        return
    }

    Caja(paleta) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The icon uses the day or night variant that the current data reports.
            IconoClima(c.codigo, c.esDeDia, paleta, Modifier.size(92.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                c.temperaturaC?.let {
                    Text(stringResource(R.string.ca_grados, it.roundToInt()),
                        color = paleta.texto, fontSize = 46.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                // climaEnPalabras gives a string resource id, which is resolved here.
                Text(stringResource(climaEnPalabras(c.codigo)), color = paleta.acento,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                c.sensacionC?.let {
                    Text(stringResource(R.string.ca_sensacion, it.roundToInt()),
                        color = paleta.texto2, fontSize = 12.sp)
                }
                // Maximum and minimum are shown only as a pair.
                if (c.maxima != null && c.minima != null) {
                    Text(stringResource(R.string.ca_maxmin, c.maxima.roundToInt(), c.minima.roundToInt()),
                        color = paleta.texto2, fontSize = 11.5.sp)
                }
            }
        }

        // Bloque de viento: velocidad, dirección y flecha.
        Spacer(Modifier.height(12.dp))
        // The divider and spacing are drawn even when the wind block is left out.
        HorizontalDivider(color = paleta.borde)
        Spacer(Modifier.height(10.dp))
        // Both speed and direction are needed; with either missing, the block, arrow and gusts all
        // disappear.
        if (c.vientoKmH != null && c.vientoDe != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.ca_viento), color = paleta.texto2, fontSize = 12.sp)
                    // Speed goes through Unidades for both the number and its unit label;
                    // direction is shown as a compass point.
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
                            // With a mean wind of 20, the threshold is 26: gusts of 26 are hidden
                            // and gusts of 27 are shown.
                            Text(stringResource(R.string.ca_rafagas,
                                Unidades.velocidad(r), Unidades.rotuloVelocidad),
                                color = paleta.acento, fontSize = 11.5.sp)
                        }
                    }
                }
                // The arrow is drawn from the same direction value shown as text.
                FlechaViento(c.vientoDe, paleta, Modifier.size(46.dp))
            }
            Spacer(Modifier.height(10.dp))
        }

        // Missing values drop out and the rest close up, so the grid only holds data that exists.
        // Cloud cover reuses the humidity value format.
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
                // Each pair is a label and a formatted value.
                par.forEach { (rot, valor) ->
                    Column(Modifier.weight(1f)) {
                        Text(rot, color = paleta.texto2, fontSize = 11.sp)
                        Text(valor, color = paleta.texto, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    }
                }
                // With an odd count, the last row has one cell; this spacer keeps it at half
                // width. For example, 5 values give 3 rows, and the last has one cell.
                if (par.size == 1) Spacer(Modifier.weight(1f))
            }
        }

    }
    // The forecast is drawn below the card, outside it, and only when data exists, because of the
    // early return above.
    Pronostico(paleta, c)
}

// Horizontal hourly strip: a temperature curve drawn over a rain-probability bar chart,
// with one column per hour below it.
@Composable
private fun TiraDeHoras(p: Paleta, horas: List<Hora>) {
    // The temperature scale uses only hours that have a temperature.
    val temps = horas.mapNotNull { it.temperaturaC }
    // With no temperatures, the whole strip is left out, even if there is rain data.
    if (temps.isEmpty()) return
    val minT = temps.min() - 1.0
    // Pads 1 degree on each side and forces a span of at least 4. For example, readings of 20 and
    // 21 give 19 to 22, which becomes 19 to 23, so flat days do not fill the full height.
    val maxT = (temps.max() + 1.0).coerceAtLeast(minT + 4.0)
    // Scrolls sideways because its width grows with the number of hours.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top
    ) {
        // Curva de temperatura sobre un plano común, alineada por columna.
        Column(
            verticalArrangement = Arrangement.Top
        ) {
            // 54 dp per hour matches the 54 dp hour columns below, so each point sits above its
            // column's centre.
            Canvas(Modifier.width((horas.size * 54).dp).height(58.dp)) {
                val colW = size.width / horas.size
                val h = size.height
                // barras de probabilidad de lluvia (abajo)
                horas.forEachIndexed { i, hr ->
                    val pl = hr.probLluvia ?: 0
                    // Bars start at 10 % and reach at most 42 % of the height. For example, 50 %
                    // gives 0.21 of the height, drawn in the middle 36 % of the column.
                    if (pl >= 10) {
                        val barH = (h * 0.42f) * (pl / 100f)
                        drawRect(
                            color = Color(0xFF2E86C8).copy(alpha = 0.45f),
                            topLeft = Offset(i * colW + colW * 0.32f, h - barH),
                            size = Size(colW * 0.36f, barH)
                        )
                    }
                }
                // polilínea de temperatura
                val path = Path()
                // Hours without a temperature are skipped, so the line joins straight across the
                // gap and the first valid hour starts the path.
                var primero = true
                horas.forEachIndexed { i, hr ->
                    val t = hr.temperaturaC ?: return@forEachIndexed
                    val x = i * colW + colW / 2f
                    val frac = ((t - minT) / (maxT - minT)).toFloat()
                    // Maps the temperature into a band from 6 % to 78 % of the height, with warmer
                    // readings higher. At frac 1, y is 0.06h; at frac 0, y is 0.78h.
                    val y = h * 0.06f + (h * 0.72f) * (1f - frac)
                    if (primero) { path.moveTo(x, y); primero = false } else path.lineTo(x, y)
                    drawCircle(Color(0xFFFF9E3D), radius = 3.5f, center = Offset(x, y))
                }
                // The path is stroked after the dots, so the line is drawn over them.
                drawPath(path, Color(0xFFFF9E3D), style = Stroke(width = 2.5f))
            }
            // Columnas con hora, icono, temperatura y probabilidad de lluvia (misma grilla que la curva).
            Row(verticalAlignment = Alignment.Top) {
                // Each column is exactly 54 dp wide, matching the canvas grid.
                horas.forEach { hr ->
                    Column(Modifier.width(54.dp).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(hr.hhmm, color = p.texto2, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.height(3.dp))
                        IconoClima(hr.codigo, hr.esDeDia, p, Modifier.size(26.dp))
                        Spacer(Modifier.height(3.dp))
                        Text(
                            hr.temperaturaC?.let { stringResource(R.string.ca_grados, it.roundToInt()) } ?: "—",
                            color = p.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace
                        )
                        // Below 20 %, a blank space keeps every column the same height.
                        val pl = hr.probLluvia ?: 0
                        Text(if (pl >= 20) stringResource(R.string.pr_prob, pl) else " ", color = p.acento, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Shows the saved cloud or rain image only when it belongs to this route; otherwise the function
 * returns early and draws nothing.
 */
@Composable
private fun FotoDelCielo(paleta: Paleta, vuelo: Vuelo) {
    val context = LocalContext.current
    // La imagen sólo se muestra si es de esta ruta; si no hay una guardada para ella, no se dibuja nada.
    val vista = remember(vuelo.origen.icao, vuelo.destino.icao) {
        // Runs once per pair of route codes; Nubes.guardada answers from its in-memory copy or,
        // the first time, reads and decodes the files.
        Nubes.guardada(context)?.takeIf {
            Nubes.esDe(
                it,
                vuelo
            )
        }
    } ?: return
    // A timestamp that Instant.parse cannot read gives null, and the raw hour text is shown
    // instead of an age.
    val antiguedad = remember(vista.horaUtc) {
        runCatching { java.time.Duration.between(Instant.parse(vista.horaUtc), Instant.now()) }.getOrNull()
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
        // Older than 90 minutes turns the age text to the alert colour; an unknown age is never
        // marked old.
        val viejo = (antiguedad?.toMinutes() ?: 0L) > 90
        val hace = antiguedad?.let {
            // A future timestamp gives a negative age, which is clamped to 0 minutes. 135 minutes
            // shows as 2 h 15.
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
        // The footnote picks its source string from the same esPrecipitacion flag as the heading.
        Spacer(Modifier.height(4.dp))
        // El pie indica de qué fuente sale el mapa.
        Text(
            stringResource(if (vista.esPrecipitacion) R.string.cl_sat_pie_imerg else R.string.cl_sat_pie_goes),
            color = paleta.texto2,
            fontSize = 11.5.sp,
            lineHeight = 17.sp
        )
        // This disclaimer appears under every image.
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

/**
 * Sección de pronóstico: cabecera de confianza con su "por qué" desplegable,
 * la tira de próximas horas y la lista por día con sus barras de temperatura.
 */
@Composable
private fun Pronostico(p: Paleta, c: ClimaAqui) {
    // With neither hours nor days, nothing is drawn, not even the heading.
    if (c.horas.isEmpty() && c.dias.isEmpty()) return

    Spacer(Modifier.height(18.dp))
    Rotulo(p, stringResource(R.string.pr_titulo))

    // ── Cabecera de confianza: resumen corto que se desarrolla al tocar. ──
    var porQueAbierto by remember { mutableStateOf(false) }
    // The confidence card appears whenever either list has data.
    Caja(p) {
        // The whole row is the tap target and toggles between the short text and the full
        // explanation.
        Row(
            Modifier.fillMaxWidth().clickable { porQueAbierto = !porQueAbierto },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(stringResource(R.string.pr_confianza_corta), color = p.texto2,
                fontSize = 12.sp, lineHeight = 17.sp,
                modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            Text(stringResource(if (porQueAbierto) R.string.pr_cerrar else R.string.pr_por_que),
                color = p.acento, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // The longer explanation appears only while the row is open.
        if (porQueAbierto) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.pr_confianza), color = p.texto2,
                fontSize = 11.5.sp, lineHeight = 17.sp)
        }
        // Estampa de validez.
        c.emitidoUtc?.let { emitido ->
            Spacer(Modifier.height(7.dp))
            // The issue time is converted to the device's time zone; if it cannot be parsed, it is
            // shown as received.
            Text(stringResource(R.string.pr_emitido, horaLocal(emitido)),
                color = p.texto2.copy(alpha = 0.75f), fontSize = 10.5.sp)
        }
    }

    // ── Próximas horas ────────────────────────────────────────────────
    if (c.horas.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Rotulo(p, stringResource(R.string.pr_proximas))
        // Hourly data is drawn by TiraDeHoras, which draws nothing if no hour has a temperature.
        TiraDeHoras(p, c.horas)
    }

    // ── Pronóstico por día ────────────────────────────────────────────
    if (c.dias.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Rotulo(p, stringResource(R.string.pr_siete))
        // Every bar shares one scale from the week's lowest minimum to its highest maximum;
        // without any values, the scale defaults to 0 to 1.
        val minSemana = c.dias.mapNotNull { it.minima }.minOrNull() ?: 0.0
        val maxSemana = c.dias.mapNotNull { it.maxima }.maxOrNull() ?: 1.0
        Caja(p) {
            // Dividers go between rows only, never above the first one.
            c.dias.forEachIndexed { i, d ->
                if (i > 0) HorizontalDivider(color = p.borde.copy(alpha = 0.4f))
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(74.dp)) {
                        // The first row is bold, and its name comes from nombreDelDia by position.
                        Text(nombreDelDia(d.iso, i), color = p.texto, fontSize = 14.sp,
                            fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal)
                        // The rain line appears at 20 % or more.
                        val lluvia = d.probLluvia ?: 0
                        if (lluvia >= 20) Text(stringResource(R.string.pr_prob, lluvia),
                            color = p.acento, fontSize = 11.sp)
                    }
                    // Daily icons always use the day variant.
                    IconoClima(d.codigo, true, p, Modifier.size(28.dp))
                    Text(d.minima?.let { "${it.roundToInt()}°" } ?: "—",
                        color = p.texto2, fontSize = 13.sp,
                        modifier = Modifier.width(34.dp), fontFamily = FontFamily.Monospace)
                    // Each bar shows that day's range on the shared week scale.
                    BarraDeRango(p, d.minima, d.maxima, minSemana, maxSemana,
                        Modifier.weight(1f).height(6.dp))
                    Text(d.maxima?.let { "${it.roundToInt()}°" } ?: "—",
                        color = p.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(34.dp), fontFamily = FontFamily.Monospace)
                }
                // Tras el tercer día se avisa que lo que sigue es tendencia.
                if (i == 2 && c.dias.size > 3) {
                    // The note follows the third row only when the list has more than three days.
                    Text(stringResource(R.string.pr_desde_aca_tendencia),
                        color = p.texto2, fontSize = 10.sp, lineHeight = 14.sp,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped track with a gradient segment for one day's range, placed on the week scale.
 */
@Composable
private fun BarraDeRango(
    paleta: Paleta,
    minimo: Double?,
    maximo: Double?,
    escalaMin: Double,
    escalaMax: Double,
    modifier: Modifier,
) {
    // Avoid dividing by zero when the scale collapses to a single value
    val rango = (escalaMax - escalaMin).coerceAtLeast(1.0)
    Canvas(modifier) {
        // A corner radius of half the height turns both the track and the segment into pills.
        val radio = size.height / 2f
        // The track covers the whole area in translucent white, so missing days still show an
        // empty bar.
        drawRoundRect(
            color = Color(0x33FFFFFF),
            cornerRadius = CornerRadius(radio, radio),
        )
        // The segment needs both ends; with only one of them, the day shows just the track.
        if (minimo != null && maximo != null) {
            val x1 = ((minimo - escalaMin) / rango).toFloat().coerceIn(0f, 1f) * size.width
            // With a scale of 10 to 30, a minimum of 15 and a maximum of 25, the segment spans
            // 0.25 to 0.75 of the width. Values outside the scale are clamped to the edges.
            val x2 = ((maximo - escalaMin) / rango).toFloat().coerceIn(0f, 1f) * size.width
            // The width is at least the height, so a day with equal minimum and maximum still
            // shows a dot; the gradient's end is kept 1 px past its start.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    listOf(Color(0xFF5FA8D3), Color(0xFFFF9E3D)),
                    startX = x1,
                    endX = x2.coerceAtLeast(x1 + 1f),
                ),
                topLeft = Offset(x1, 0f),
                size = Size((x2 - x1).coerceAtLeast(size.height), size.height),
                cornerRadius = CornerRadius(radio, radio),
            )
        }
    }
}

/**
 * Expects an instant string with a zone, such as a trailing Z, and converts it to the device's
 * zone as HH:mm. On failure, it returns the input unchanged.
 */
private fun horaLocal(isoUtc: String): String =
    try {
        Instant.parse(isoUtc).atZone(ZoneId.systemDefault()).toLocalTime()
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    } catch (e: Exception) {
        isoUtc
    }

/**
 * The first two positions always read as today and tomorrow, whatever their dates; from the third
 * on, the date's short weekday name in the default locale is shown, starting with a capital
 * letter.
 */
@Composable
private fun nombreDelDia(fecha: String, indice: Int): String {
    if (indice == 0) return stringResource(R.string.pr_hoy)
    if (indice == 1) return stringResource(R.string.pr_manana)
    return try {
        LocalDate.parse(fecha).dayOfWeek
            .getDisplayName(TextStyle.SHORT, Locale.getDefault())
            .replaceFirstChar { it.uppercase() }
    } catch (e: Exception) {
        // A date that cannot be parsed is shown as the raw string.
        fecha
    }
}

/**
 * Shows the decoded groups of a METAR or TAF as pairs of raw token and meaning under the raw text.
 */
@Composable
private fun Traduccion(paleta: Paleta, s: String) {
    // Decoded once per text, so recompositions reuse the list.
    val list = remember(s) { Explicacion.decodificarMetar(s) }
    // With no decoded groups, nothing is drawn, not even the spacer.
    if (list.isEmpty()) return

    Spacer(Modifier.height(8.dp))
    // The raw group sits in a 78 dp column, and the meaning wraps in the rest of the width.
    list.forEach { grupo ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = grupo.crudo,
                color = paleta.acento,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.width(78.dp),
            )
            Text(
                text = grupo.significa,
                color = paleta.texto2,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
