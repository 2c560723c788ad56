/*
 * Shows the data screen for the current flight leg and redraws it every second from a clock kept
 * in state. Without a flight it only offers a button to add one. Otherwise it builds a position,
 * either the measured fix or a point estimated from schedule progress, and every later block reads
 * from it. Those blocks cover the leg, the flight clock and estimated arrival, distance, time
 * zones, a jet-lag plan, alternates, airspace, the whole trip and airport charts. PlanoDe,
 * PlanosDelTramo and PlanosDeAeropuertoCarga share a counter; each finished download bumps it so
 * the list of stored charts is read again.
 */
package com.talsafen

import android.text.format.Formatter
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Formatters for times in the rows: hour and minute alone, and day/month with hour and minute for
 * departures and arrivals.
 */
private val F_HH = DateTimeFormatter.ofPattern("HH:mm")
private val F_DIA_HH = DateTimeFormatter.ofPattern("dd/MM HH:mm")

/** Despertar de referencia para JetLag; sólo mueve el plan día por día, que acá no se muestra. */
private val DESPERTAR = LocalTime.of(7, 0)

/** Una llegada calculada a menos de esto del horario cuenta como en horario. */
private const val MINUTOS_EN_HORARIO = 15L

/**
 * Datos del vuelo: el tramo, su reloj, distancia y avance, la hora y los husos,
 * el jet lag, los alternos, el espacio aéreo, el viaje entero y los planos de
 * sus aeropuertos. Sin GPS, todo sale de la posición supuesta por el horario.
 */
@Composable
fun PantallaDatos(
    p: Paleta,
    vuelo: Vuelo?,
    posicion: Posicion?,
    alVolver: () -> Unit,
    alAnadir: () -> Unit,
    viaje: List<Vuelo>,
) {
    // El reloj de la pantalla, al segundo.
    var ahoraMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop runs as long as the screen is in composition and is cancelled with it; each tick
    // updates ahoraMs, which recomposes everything that reads the time.
    LaunchedEffect(Unit) {
        while (true) { delay(1000); ahoraMs = System.currentTimeMillis() }
    }
    // Times are in the phone's zone; rows that need the destination's time convert this same
    // instant later.
    val ahora = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ahoraMs), ZoneId.systemDefault())

    Column(
        Modifier.fillMaxSize().background(p.fondo).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = Esp.cuatro, vertical = Esp.seis)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.pd_titulo), color = p.texto, fontSize = Tipo.titulo, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.volver), color = p.acento, fontSize = 14.sp, modifier = Modifier.clickable(onClick = alVolver))
        }
        Spacer(Modifier.height(Esp.cuatro))

        // With no leg loaded, only the message and the add button are drawn.
        if (vuelo == null) {
            Caja(p) {
                Text(stringResource(R.string.pd_sin_vuelo), color = p.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Esp.uno))
                Text(stringResource(R.string.pd_sin_vuelo_pie), color = p.texto2, fontSize = Tipo.chico, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(Esp.tres))
            Button(
                onClick = alAnadir, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = p.acento, contentColor = Color(0xFF0A2647)),
            ) { Text(stringResource(R.string.pd_cargar)) }
            // Leaving the Column lambda here skips every block below, all of which need a flight.
            return@Column
        }

        // Sin GPS, el avión va donde dice el horario: sobre la ruta, a la velocidad media.
        val progreso = vuelo.progreso(ahora)
        // Progress strictly between 0 and 1 counts as airborne by schedule, so at exactly
        // departure or arrival time the plane counts as on the ground.
        val enVueloSegunHorario = progreso > 0.0 && progreso < 1.0
        // The estimated fix has no altitude, flies the average speed only while airborne by
        // schedule (0 otherwise), and points from the estimated point toward the destination with
        // Geo.rumboInicial; estimada = true marks it for the checks below.
        val pos = posicion ?: vuelo.posicionEstimada(ahora).let { (la, lo) ->
            Posicion(
                la, lo, null, if (enVueloSegunHorario) vuelo.velocidadMediaKmH else 0.0,
                Geo.rumboInicial(la, lo, vuelo.destino.lat, vuelo.destino.lon), 0f,
                verticalMs = 0.0, giroGradosSeg = 0.0, fase = Fase.SIN_SENAL, momento = ahoraMs,
                estimada = true,
            )
        }
        // Una posición supuesta no tiene fase: en tierra es antes de la salida o después de la llegada.
        val enTierra = if (pos.estimada) !enVueloSegunHorario else pos.fase == Fase.EN_TIERRA

        // This tests the raw argument, so the warning shows exactly when pos was estimated above.
        if (posicion == null) {
            Caja(p) {
                Text(stringResource(R.string.pd_sin_posicion), color = p.alerta, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.pd_sin_posicion_pie), color = p.texto2, fontSize = Tipo.chico)
            }
            Spacer(Modifier.height(Esp.tres))
        }

        // ── El tramo ──
        Caja(p) {
            vuelo.numero?.let { n ->
                Text(vuelo.asiento?.let { stringResource(R.string.pd_vuelo_numero_asiento, n, it) }
                    ?: stringResource(R.string.pd_vuelo_numero, n), color = p.texto, fontSize = Tipo.titulo,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            // numeroDe gives this leg's place in the trip; the "leg n of m" line only appears for
            // trips with more than one leg.
            val numero = Viaje(viaje).numeroDe(vuelo)
            if (numero != null && viaje.size > 1) {
                Text(stringResource(R.string.pd_del_pasaje, numero, viaje.size), color = p.acento, fontSize = Tipo.chico)
            }
            Spacer(Modifier.height(Esp.dos))
            Dato(p, stringResource(R.string.pd_sale_de), vuelo.origen.etiqueta,
                "${vuelo.origen.nombre} · ${vuelo.salida.format(F_DIA_HH)}")
            Dato(p, stringResource(R.string.pd_llega_a), vuelo.destino.etiqueta,
                "${vuelo.destino.nombre} · ${vuelo.llegada.format(F_DIA_HH)}")
            Spacer(Modifier.height(Esp.dos))
            // The line says whether what follows is measured by GPS or assumed from the schedule,
            // with the assumed case highlighted.
            Text(stringResource(if (pos.estimada) R.string.pd_supuesto else R.string.pd_medido_gps),
                color = if (pos.estimada) p.acento else p.texto2, fontSize = Tipo.chico, fontWeight = FontWeight.SemiBold)
            if (pos.estimada) Text(stringResource(R.string.pd_fase_no_vale), color = p.texto2, fontSize = Tipo.rotulo)
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── El reloj del vuelo ──
        val hechoKm = Geo.distanciaKm(vuelo.origen.lat, vuelo.origen.lon, pos.lat, pos.lon)
        val faltaKm = Geo.distanciaKm(pos.lat, pos.lon, vuelo.destino.lat, vuelo.destino.lon)
        Rotulo(p, stringResource(R.string.pd_reloj_vuelo))
        Caja(p) {
            // Before departure a countdown is shown; from departure on, elapsed time is duracion
            // minus restante, with the schedule percentage rounded, e.g. 0.426 shows 43%.
            if (ahora.isBefore(vuelo.salida)) {
                Dato(p, stringResource(R.string.pd_falta_para_salida), Viaje.reloj(Duration.between(ahora, vuelo.salida)),
                    stringResource(R.string.pd_no_salio))
            } else {
                val restante = vuelo.restante(ahora)
                Dato(p, stringResource(R.string.pd_transcurrido), Viaje.reloj(vuelo.duracion - restante),
                    stringResource(R.string.pd_porcentaje_horario, (progreso * 100).roundToInt(), Viaje.reloj(restante)))
            }
            Dato(p, stringResource(R.string.pd_tiempo_vuelo), Viaje.reloj(vuelo.duracion))
            // La llegada sale de lo que falta y la velocidad medida; por debajo de 100 km/h,
            // como en Alternos, no hay tiempo que dar.
            if (!pos.estimada && !enTierra && pos.velKmH > 100) {
                // Hours left are distance over speed, turned into seconds: 900 km at 600 km/h
                // gives 1.5 h, so 5400 s after now, then shown in the arrival's zone.
                val llegada = ahora.plusSeconds((faltaKm / pos.velKmH * 3600).roundToInt().toLong())
                    .withZoneSameInstant(vuelo.llegada.zone)
                // Positive means later than scheduled, negative means earlier.
                val diferencia = Duration.between(vuelo.llegada, llegada)
                Dato(p, stringResource(R.string.pd_llegada_calculada), llegada.format(F_HH), when {
                    // toMinutes truncates, so 14 min 59 s still counts as on time. Arriving 20 min
                    // early goes to the earlier branch, which shows the negated, positive
                    // duration.
                    abs(diferencia.toMinutes()) < MINUTOS_EN_HORARIO ->
                        stringResource(R.string.pd_en_horario, vuelo.llegada.format(F_HH))
                    diferencia.isNegative -> stringResource(R.string.pd_mas_temprano, Viaje.reloj(diferencia.negated()))
                    else -> stringResource(R.string.pd_mas_tarde, Viaje.reloj(diferencia))
                })
            } else {
                Dato(p, stringResource(R.string.pd_llegada_calculada), stringResource(R.string.pd_no_calculable),
                    stringResource(R.string.pd_no_calculable_pie))
            }
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── Distancia y avance ──
        Rotulo(p, stringResource(R.string.pd_distancia))
        Caja(p) {
            // The fraction is distance done over done plus left, e.g. 300 km done and 900 km left
            // give 0.25. Wrapping the call in with makes ConVueloContenido the receiver, so Bloque
            // finds the extension Dato.
            with(ConVueloContenido(p, enTierra, vuelo, hechoKm, faltaKm, hechoKm / (hechoKm + faltaKm), pos)) { Bloque() }
            Dato(p, stringResource(R.string.pd_linea_recta),
                stringResource(R.string.pd_km, Unidades.miles(vuelo.distanciaKm.roundToInt())))
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── La hora y los husos ──
        Rotulo(p, stringResource(R.string.pd_que_hora))
        Caja(p) {
            Dato(p, stringResource(R.string.pd_hora_telefono), ahora.format(F_HH),
                stringResource(R.string.pd_en_tu_telefono, ahora.zone.id))
            // The destination time uses the scheduled arrival's zone, not the airport's huso text,
            // which is only shown in the note.
            Dato(p, stringResource(R.string.pd_hora_destino), ahora.withZoneSameInstant(vuelo.llegada.zone).format(F_HH),
                stringResource(R.string.pd_hora_de, vuelo.destino.ciudad ?: vuelo.destino.pais, vuelo.destino.huso))
            val husos = vuelo.husos
            // Any value that is not positive reads as west, but for zero the note below is null,
            // so the direction is never shown.
            val hacia = stringResource(if (husos > 0) R.string.pd_este else R.string.pd_oeste)
            // Zero crossings give no note; one uses the singular text; two or more use the plural
            // with the count, e.g. -3 reads as three zones to the west.
            Dato(p, stringResource(R.string.pd_husos_cruza), stringResource(R.string.pd_husos_valor, abs(husos)), when (abs(husos)) {
                0 -> null
                1 -> stringResource(R.string.pd_huso_cruza_uno, hacia)
                else -> stringResource(R.string.pd_husos_cruzas, abs(husos), hacia)
            })
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── Jet lag ──
        val plan = remember(vuelo) { JetLag.calcular(vuelo.salida, vuelo.llegada, DESPERTAR) }
        Rotulo(p, stringResource(R.string.pd_jetlag))
        Caja(p) {
            Dato(p, stringResource(R.string.pd_dias_acomodarse), stringResource(R.string.pd_dias_valor, plan.diasAdaptacion),
                stringResource(R.string.pd_dias_pie))
            // The extra line appears only for eastbound plans.
            if (plan.direccion == JetLag.Direccion.ESTE) {
                Text(stringResource(R.string.pd_este_cuesta), color = p.texto2, fontSize = Tipo.chico)
            }
            // With no in-flight sleep window, the value is an em dash and the hours-of-sleep line
            // is skipped.
            val ventana = plan.dormirEnVuelo
            Dato(p, stringResource(R.string.pd_ventana_sueno),
                ventana?.let { "${it.desde.format(F_HH)} – ${it.hasta.format(F_HH)}" } ?: "—",
                stringResource(R.string.pd_ventana_pie))
            if (ventana != null) {
                Text(stringResource(R.string.pd_conviene_dormir, Unidades.num("%.1f", plan.horasDeSuenoPosibles)),
                    color = p.texto, fontSize = Tipo.chico)
            }
            Spacer(Modifier.height(Esp.dos))
            // Antes de salir, lo de los días previos; ya en viaje, lo de a bordo.
            Text(stringResource(R.string.pd_consejo), color = p.acento, fontSize = Tipo.chico, fontWeight = FontWeight.SemiBold)
            // From departure on, including after landing, the in-flight advice is listed.
            for (consejo in if (ahora.isBefore(vuelo.salida)) plan.antesDelVuelo else plan.durante) {
                Text("· $consejo", color = p.texto, fontSize = Tipo.chico, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(Esp.dos))
            Text(stringResource(R.string.pd_no_medico), color = p.texto2, fontSize = Tipo.rotulo)
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── Alternos ──
        val alternos = Alternos.cerca(pos.lat, pos.lon, pos.velKmH)
        Rotulo(p, stringResource(R.string.pd_alternos))
        Caja(p) {
            // The headline is built from the first alternate returned, or from null when the list
            // is empty.
            Text(Alternos.soledad(alternos.firstOrNull()), color = p.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
            for (a in alternos) {
                val pista = Unidades.miles(a.pistaM)
                Dato(p, stringResource(R.string.pd_alterno_nombre, a.aeropuerto.iata, a.aeropuerto.ciudad ?: a.aeropuerto.nombre),
                    stringResource(R.string.pd_km, Unidades.miles(a.distanciaKm.roundToInt())),
                    a.minutos?.let { stringResource(R.string.pd_alterno_pista_min, pista, it) }
                        ?: stringResource(R.string.pd_alterno_pista, pista))
            }
            Spacer(Modifier.height(Esp.dos))
            // The footer states the runway length an airport needs to be listed, taken from
            // Alternos.PISTA_JET_M.
            Text(stringResource(R.string.pd_alternos_limite, Unidades.miles(Alternos.PISTA_JET_M)),
                color = p.texto2, fontSize = Tipo.rotulo)
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── Espacio aéreo ──
        val region = EspacioAereo.en(pos.lat, pos.lon)
        Rotulo(p, stringResource(R.string.pd_espacio_aereo))
        Caja(p) {
            if (region == null) {
                Dato(p, stringResource(R.string.pd_en), stringResource(R.string.sin_dato))
            } else {
                // The title and explanation text for the region come from the string ids chosen by
                // claseDe.
                val clase = claseDe(region)
                Dato(p, stringResource(R.string.pd_en), region.nombre, stringResource(clase.tituloId))
                Text(stringResource(clase.explicacionId), color = p.texto2, fontSize = Tipo.chico)
                // Oceanic regions get one more explanatory line.
                if (region.oceanico) Text(stringResource(R.string.pd_oceanica), color = p.texto2, fontSize = Tipo.chico)
            }
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── El viaje ──
        if (viaje.isNotEmpty()) {
            TuViaje(p, Viaje(viaje), vuelo)
            Spacer(Modifier.height(Esp.cuatro))
        }

        // ── Planos de aeropuerto ──
        PlanosDelTramo(p, vuelo)
        Spacer(Modifier.height(Esp.ocho))
    }
}

/** El viaje entero: directo o con escalas, salida, llegada, distancia y tiempos. */
@Composable
private fun TuViaje(p: Paleta, viaje: Viaje, vuelo: Vuelo) {
    Rotulo(p, stringResource(R.string.pd_viaje_titulo))
    Caja(p) {
        // A single-leg trip reads origin to destination; a missing code becomes an empty string.
        // Otherwise the layover airports are listed, separated by commas.
        Text(
            if (viaje.esUnoSolo) stringResource(R.string.pd_viaje_directo, viaje.origen?.iata.orEmpty(), viaje.destinoFinal?.iata.orEmpty())
            else stringResource(R.string.pd_viaje_con_escalas, viaje.escalas.joinToString(", ") { it.iata }),
            color = p.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold,
        )
        // Departure and arrival rows appear only when the trip has those times; their notes fall
        // back to none when the airport is missing.
        viaje.salida?.let { Dato(p, stringResource(R.string.pd_viaje_sale), it.format(F_DIA_HH), viaje.origen?.etiqueta) }
        viaje.llegada?.let { Dato(p, stringResource(R.string.pd_viaje_llega), it.format(F_DIA_HH), viaje.destinoFinal?.etiqueta) }
        Dato(p, stringResource(R.string.pd_viaje_distancia),
            stringResource(R.string.pd_km, Unidades.miles(viaje.distanciaSumaKm.roundToInt())))
        // When door-to-door time is known, its note splits it into time in the air and time on the
        // ground.
        viaje.puertaAPuerta?.let {
            Dato(p, stringResource(R.string.pd_viaje_tiempos), Viaje.reloj(it),
                stringResource(R.string.pd_viaje_abajo, Viaje.reloj(viaje.enElAire), Viaje.reloj(viaje.enTierra)))
        }
        // De dónde venía este tramo: el origen del anterior y la escala entre los dos.
        viaje.escalaAntesDe(vuelo)?.let { escala ->
            val anterior = viaje.tramos[viaje.numeroDe(vuelo)!! - 2]
            Text(stringResource(R.string.pd_viaje_venias_de, anterior.origen.etiqueta, Viaje.reloj(escala)),
                color = p.texto2, fontSize = Tipo.chico)
        }
    }
}

/** Los planos del origen y el destino, a pedido, y lo que ya quedó en el teléfono. */
@Composable
private fun PlanosDelTramo(p: Paleta, vuelo: Vuelo) {
    // The context is passed to Planos for both the stored list and the storage size.
    val contexto = LocalContext.current
    // Cada bajada terminada suma uno y la lista de guardados se vuelve a leer.
    val intento = remember { mutableIntStateOf(0) }
    // Keyed on the counter, the stored list and byte total are read once at first and again only
    // after each download bumps it, not on every clock tick.
    val guardados = remember(intento.intValue) { Planos.bajados(contexto) to Planos.espacioBytes(contexto) }
    Rotulo(p, stringResource(R.string.pd_planos))
    Caja(p) {
        Text(stringResource(R.string.pd_planos_que_es), color = p.texto2, fontSize = Tipo.chico)
        Text(stringResource(R.string.pd_planos_cerca), color = p.texto2, fontSize = Tipo.chico)
        // The origin and the destination each get their own PlanoDe, and both share the same
        // counter.
        for (aeropuerto in listOf(vuelo.origen, vuelo.destino)) {
            Spacer(Modifier.height(Esp.dos))
            PlanoDe(p, aeropuerto, intento)
        }
        Spacer(Modifier.height(Esp.dos))
        val (bajados, bytes) = guardados
        // formatShortFileSize renders the byte total in the phone's locale and units, e.g. as KB
        // or MB.
        Text(
            if (bajados.isEmpty()) stringResource(R.string.pd_planos_ninguno)
            else stringResource(R.string.pd_planos_tenes, bajados.size, Formatter.formatShortFileSize(contexto, bytes),
                bajados.joinToString(" · ")),
            color = p.texto, fontSize = Tipo.chico,
        )
        Spacer(Modifier.height(Esp.dos))
        Text(stringResource(R.string.pd_origenes), color = p.texto2, fontSize = Tipo.rotulo)
        Text(stringResource(R.string.pd_planos_licencia), color = p.texto2, fontSize = Tipo.rotulo)
    }
}

/** Un aeropuerto: su plano ya guardado, bajando, o cómo terminó la bajada, con el botón para (re)intentar. */
@Composable
private fun PlanoDe(p: Paleta, aeropuerto: Aeropuerto, intento: MutableIntState) {
    val contexto = LocalContext.current
    // Both states and the loader are remembered per airport, so a different airport starts with no
    // download and no result.
    val bajandoState = remember(aeropuerto) { mutableStateOf(false) }
    val resultadoState = remember(aeropuerto) { mutableStateOf<ResultadoPlano?>(null) }
    // The loader receives the two states and the shared counter, which it can update when the
    // download ends.
    val carga = remember(aeropuerto) { PlanosDeAeropuertoCarga(contexto, aeropuerto, bajandoState, resultadoState, intento) }
    var bajando by bajandoState
    val resultado = resultadoState.value
    // Al pedirla, la bajada corre acá; bajar() no hace nada si no hay una pendiente.
    LaunchedEffect(bajando) { carga.bajar() }

    Text(aeropuerto.etiqueta, color = p.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
    // A chart already on disk counts as present only while no result exists yet for this screen,
    // so after a download the result wording wins over the stored-chart one.
    val yaEsta = resultado == null && Planos.tenemos(contexto, aeropuerto.icao)
    // The order decides the text: an ongoing download hides everything else, then the stored
    // chart, then the outcome of the last attempt; with none of these there is no status line.
    val estado = when {
        bajando -> R.string.pd_planos_bajando
        yaEsta -> R.string.pd_planos_ya
        resultado == ResultadoPlano.LISTO -> R.string.pd_planos_listo
        resultado == ResultadoPlano.SIN_DATOS -> R.string.pd_planos_sin_datos
        resultado == ResultadoPlano.FUENTE_CAIDA -> R.string.pd_planos_fuente
        resultado == ResultadoPlano.SIN_CONEXION -> R.string.pd_planos_sin_red
        resultado == ResultadoPlano.ERROR -> R.string.pd_planos_error
        else -> null
    }
    estado?.let {
        // No result yet (a stored chart or a running download) and a finished download use the
        // quiet colour; any failure uses the alert colour.
        Text(stringResource(it), color = if (resultado == null || resultado == ResultadoPlano.LISTO) p.texto2 else p.alerta,
            fontSize = Tipo.chico)
    }
    // The button is hidden while downloading, when the chart is already stored, or right after a
    // successful download; after any failure it returns for a retry.
    if (!bajando && !yaEsta && resultado != ResultadoPlano.LISTO) {
        Text(stringResource(R.string.pd_planos_bajar), color = p.acento, fontSize = 13.sp,
            modifier = Modifier.clickable { bajando = true }.padding(vertical = Esp.uno))
    }
}

/**
 * A small section label followed by a fixed 6 dp gap.
 */
@Composable
private fun Rotulo(paleta: Paleta, texto: String) {
    // Unlike the other screen's Rotulo, this one keeps the text's case and sets its own size and
    // letter spacing.
    Text(texto, color = paleta.texto2, fontSize = 9.5.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
    Spacer(Modifier.height(6.dp))
}

/**
 * A full-width rounded panel that every block on this screen is drawn inside.
 */
@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) { contenido() }
}

/** Una fila: etiqueta a la izquierda, valor a la derecha y, si hay, un pie debajo. */
@Composable
private fun Dato(p: Paleta, etiqueta: String, valor: String, pie: String? = null) {
    // The label takes the left edge and the value the right; the value uses a monospace font so
    // digits line up from row to row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(etiqueta, color = p.texto2, fontSize = 13.sp)
        Text(valor, color = p.texto, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
    // The footnote is drawn at 80% of the secondary colour's opacity, and only when given.
    if (pie != null) Text(pie, color = p.texto2.copy(alpha = 0.8f), fontSize = 11.sp)
}

/**
 * The same row for [ConVueloContenido.Bloque]. As an extension it is found only where a
 * ConVueloContenido is the receiver, so the private Dato of the other screens don't clash with it.
 */
@Composable
internal fun ConVueloContenido.Dato(p: Paleta, etiqueta: String, valor: String, pie: String? = null) =
    com.talsafen.Dato(p, etiqueta, valor, pie)
