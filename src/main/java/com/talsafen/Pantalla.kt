/*
 * Builds the app's main Compose screen as one scrolling column of cards. Pantalla keeps a clock
 * that ticks every second, chooses the day or night palette, and, when there is no GPS fix but
 * there is a current leg, builds an estimated position from the schedule. The real fix
 * (`posicion`) drives only the GPS status, the live readings, the leg's ground check and the
 * satellite sky. The merged position (`donde`, real or estimated) drives the map, the cards for
 * what lies below and out of the window, the airspace card and the approach card. Shared styling
 * comes from the small helpers at the end (Caja, Dato, Rotulo, Boton, Enlace, Ficha), which take
 * the palette as a parameter.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Más de tantos segundos sin posición nueva y el GPS se da por perdido. */
private const val PERDIDO_S = 30

/** Hora de los hitos, en la zona del teléfono. */
private val HORA = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * La pantalla principal: estado del GPS, lecturas en vivo, el tramo en curso, el mapa,
 * lo que hay abajo y por la ventanilla, el espacio aéreo, la radioayuda más cercana,
 * la aproximación, el cielo de satélites, los hitos del viaje y la puerta a las demás
 * pantallas. La paleta sale de la hora solar donde está el avión (de noche sin posición).
 */
@Composable
fun Pantalla(
    posicion: Posicion?,
    cielo: Cielo?,
    vuelo: Vuelo?,
    cantidadTramos: Int,
    problemaVuelo: String?,
    baseLista: Boolean,
    hayPermiso: Boolean,
    alPedirPermiso: () -> Unit,
    alAbrirViaje: () -> Unit,
    alAbrirRegistro: () -> Unit,
    alAbrirAvionica: () -> Unit,
    alAbrirDatos: () -> Unit,
    alAbrirClima: () -> Unit,
    alAbrirAvionQueVeo: () -> Unit,
    alAbrirBitacora: () -> Unit,
    alAbrirExplicacion: () -> Unit,
) {
    // Kept for Unidades.alternar, which needs a Context when the units label is tapped.
    val contexto = LocalContext.current
    // El reloj de la pantalla: segundos desde la posición, progreso del tramo, hora abajo.
    var ahoraMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so the loop starts once and is cancelled when Pantalla leaves composition.
    // Every read of ahoraMs then recomposes each second. The palette line uses it too: ahoraMs /
    // 3,600,000 mod 24 is the UTC hour as a fraction, so 14:30 UTC gives 14.5.
    LaunchedEffect(Unit) {
        while (true) { ahoraMs = System.currentTimeMillis(); delay(1000) }
    }
    // Misma regla que MainActivity: hora UTC y longitud; sin posición, de noche.
    val p = if (posicion != null && Geo.esDeDia((ahoraMs / 3_600_000.0) % 24.0, posicion.lon)) DIA else NOCHE
    // The same instant as ahoraMs, in the phone's zone. It is passed to progreso, restante,
    // posicionEstimada and TarjetaTramo, so each of them sees the same moment on a given frame.
    val ahora = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ahoraMs), ZoneId.systemDefault())

    // Sin GPS pero con tramo: el avión va donde dice el horario, sobre la ruta, a la velocidad
    // media y en el aire mientras dure el tramo.
    val estimada = if (posicion == null && vuelo != null) {
        // Only reached with no fix and a leg loaded. The pair is the scheduled point along the
        // route at `ahora`.
        val (la, lo) = vuelo.posicionEstimada(ahora)
        // Strictly between 0 and 1. Before departure (progreso ≤ 0) and after arrival (≥ 1), the
        // estimate counts as on the ground, with speed 0.
        val enVuelo = vuelo.progreso(ahora).let { it > 0.0 && it < 1.0 }
        // estimada = true marks this fix as scheduled, and Abajo uses it to add its note. momento
        // = ahoraMs, so it never looks stale. The bearing points from the estimated point toward
        // the destination.
        Posicion(la, lo, null, if (enVuelo) vuelo.velocidadMediaKmH else 0.0,
            Geo.rumboInicial(la, lo, vuelo.destino.lat, vuelo.destino.lon), 0f, verticalMs = 0.0,
            giroGradosSeg = 0.0, fase = if (enVuelo) Fase.EN_VUELO else Fase.EN_TIERRA, momento = ahoraMs,
            estimada = true)
    } else null
    // A real fix always wins. This is null only when there is no fix and no leg, and then the map
    // has no center and the position cards below are skipped.
    val donde = posicion ?: estimada

    // MainActivity revisa los hitos con cada posición; aquí se relee la lista.
    val hitos = remember(posicion) { Hitos.todos() }

    // verticalScroll makes the whole screen one scrolling column. The background comes from the
    // palette chosen above.
    Column(
        Modifier.fillMaxSize().background(p.fondo).verticalScroll(rememberScrollState())
            .padding(horizontal = Esp.cuatro, vertical = Esp.seis)
    ) {
        // ── Estado: carga, permiso, GPS ──
        if (!baseLista) {
            // Shown above everything while the base data is still loading. The leg card repeats
            // this state in its own words.
            Text(stringResource(R.string.pp_cargando_base), color = p.texto2, fontSize = Tipo.chico)
            Spacer(Modifier.height(Esp.dos))
        }
        // The status card has three exclusive states, in this order: no permission, permission
        // without a fix, and a live fix.
        Caja(p) {
            // No permission takes priority, even if an old posicion were still passed in.
            if (!hayPermiso) {
                Text(stringResource(R.string.pp_sin_gps), color = p.alerta, fontSize = Tipo.titulo,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(Esp.uno))
                Text(stringResource(R.string.pp_permiso_texto), color = p.texto2, fontSize = Tipo.chico)
                Spacer(Modifier.height(Esp.tres))
                // Starts the permission request. The result reaches this screen only through
                // hayPermiso.
                Boton(p, stringResource(R.string.pp_encender_gps), alPedirPermiso)
            } else if (posicion == null) {
                // There is permission but no fix yet. The estimated position never counts here.
                Text(stringResource(R.string.pp_buscando), color = p.acento, fontSize = Tipo.titulo,
                    fontWeight = FontWeight.Bold)
            } else {
                // Integer seconds since the fix. A momento later than ahoraMs is clamped to 0
                // instead of going negative. For example, a fix 10,900 ms old shows 10.
                val segundos = ((ahoraMs - posicion.momento) / 1000).coerceAtLeast(0).toInt()
                Text(posicion.fase.etiqueta, color = p.acento, fontSize = Tipo.titulo,
                    fontWeight = FontWeight.Bold)
                Text(coordenadas(posicion), color = p.texto, fontSize = Tipo.cuerpo, fontFamily = FontFamily.Monospace)
                Text(stringResource(R.string.pp_precision, posicion.precisionM.roundToInt()) + " · " +
                    stringResource(R.string.pp_segundos, segundos), color = p.texto2, fontSize = Tipo.chico)
                // Strictly greater, so 30 s still looks fine and the warning appears from 31 s.
                // Because the clock ticks every second, the warning appears without a new fix.
                if (segundos > PERDIDO_S) {
                    Text(stringResource(R.string.pp_gps_perdido, segundos), color = p.alerta, fontSize = Tipo.chico)
                }
            }
            // The satellite line is shown only with permission. Without permission, the card ends
            // at the button.
            if (hayPermiso) {
                if (cielo != null) {
                    Dato(p, stringResource(R.string.pp_satelites),
                        stringResource(R.string.pp_satelites_valor, cielo.enUso, cielo.aLaVista))
                    // diagnostico is told whether a fix exists, so it can explain satellites being
                    // seen without a position.
                    Text(cielo.diagnostico(posicion != null), color = p.texto2, fontSize = Tipo.chico)
                } else {
                    Text(stringResource(R.string.pp_sin_estado_satelites), color = p.texto2, fontSize = Tipo.chico)
                }
            }
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── Lecturas en vivo ──
        if (posicion != null) {
            // Live readings come only from a real fix. The estimated position has no altitude or
            // vertical speed worth showing.
            Caja(p) {
                // May be null when the fix has no altitude. In that case the no-altitude text
                // replaces the number.
                val altura = Unidades.altura(posicion.alturaM)
                Dato(p, stringResource(R.string.pp_altura),
                    if (altura != null) "${Unidades.miles(altura)} ${Unidades.rotuloAltura}"
                    else stringResource(R.string.pp_sin_altura),
                    // La tendencia con los mismos umbrales que la fase.
                    stringResource(when {
                        // Above 1.5 is climbing and below -1.5 is descending. Exactly ±1.5, and
                        // anything between, reads as stable.
                        posicion.verticalMs > 1.5 -> R.string.pp_subiendo
                        posicion.verticalMs < -1.5 -> R.string.pp_bajando
                        else -> R.string.pp_altura_estable
                    }))
                Dato(p, stringResource(R.string.pp_velocidad),
                    "${Unidades.velocidad(posicion.velKmH)} ${Unidades.rotuloVelocidad}")
                // A local copy so the null check smart-casts.
                val rumbo = posicion.rumbo
                if (rumbo != null) {
                    // roundToInt() % 360 keeps the display in 0..359. For example, 359.6 rounds to
                    // 360 and shows as 0.
                    Dato(p, stringResource(R.string.pp_rumbo),
                        stringResource(R.string.pp_rumbo_verdadero, rumbo.roundToInt() % 360, Geo.rosa(rumbo)))
                } else {
                    // With no heading, the extra line explains that movement is needed before a
                    // heading exists.
                    Dato(p, stringResource(R.string.pp_rumbo), stringResource(R.string.pp_falta_rumbo),
                        stringResource(R.string.pp_hace_falta_moverse))
                }
                // The flight-level label is built only when altitude is known. Otherwise the
                // no-levels text is shown.
                val nivel = posicion.alturaM?.let { Atmosfera.etiquetaNivel(Atmosfera.de(it).nivelVuelo) }
                Text(if (nivel != null) stringResource(R.string.pp_vas_en_nivel, nivel)
                    else stringResource(R.string.pp_sin_niveles), color = p.texto2, fontSize = Tipo.chico)
                Spacer(Modifier.height(Esp.dos))
                // Tapping the units label toggles the units through Unidades, with the Context
                // captured above.
                Text(Unidades.etiqueta, color = p.acento, fontSize = Tipo.chico,
                    modifier = Modifier.clickable { Unidades.alternar(contexto) })
            }
            Spacer(Modifier.height(Esp.cuatro))
        }

        // ── El tramo ──
        Rotulo(p, stringResource(R.string.pp_vuelo))
        // The leg card. The unreadable-leg problem can appear together with any of the states
        // below it.
        Caja(p) {
            // Shown even when a valid leg is also present, with a link back to the trip screen to
            // reload.
            if (problemaVuelo != null) {
                Text(stringResource(R.string.pp_vuelo_ilegible, problemaVuelo), color = p.alerta, fontSize = Tipo.chico)
                Enlace(p, stringResource(R.string.pp_cargarlo_de_nuevo), alAbrirViaje)
            }
            // The order is: base not ready, then no current leg, then the leg itself.
            if (!baseLista) {
                Text(stringResource(R.string.pp_cargando_aeropuertos), color = p.texto2, fontSize = Tipo.chico)
            } else if (vuelo == null) {
                // A leg count can be shown even though no current leg came in.
                if (cantidadTramos > 0) {
                    Text(stringResource(R.string.pp_vuelo_cargado, cantidadTramos), color = p.texto, fontSize = Tipo.cuerpo)
                }
                Text(stringResource(R.string.pp_mientras_sin_vuelo), color = p.texto2, fontSize = Tipo.chico)
                Enlace(p, stringResource(R.string.pp_cargar_mi_vuelo), alAbrirViaje)
            } else {
                // Receives the real posicion, not donde, so its on-ground check uses the GPS phase
                // only.
                TarjetaTramo(p, vuelo, ahora, posicion, cantidadTramos)
                // Non-null only when there is no fix. It explains that the shown point comes from
                // the schedule.
                if (estimada != null) {
                    Spacer(Modifier.height(Esp.dos))
                    Text(stringResource(R.string.pp_estimada_titulo), color = p.acento, fontSize = Tipo.cuerpo,
                        fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.pp_estimada_cuerpo), color = p.texto2, fontSize = Tipo.chico)
                    // Shows the estimated coordinates with the same formatter as the real fix.
                    Dato(p, stringResource(R.string.pp_segun_horario), coordenadas(estimada))
                }
                Enlace(p, stringResource(R.string.pp_datos_del_vuelo), alAbrirDatos)
            }
        }
        Spacer(Modifier.height(Esp.cuatro))

        // ── El mapa ──
        Mapa(p, donde, vuelo)
        // Spacing after the map.
        Spacer(Modifier.height(Esp.cuatro))

        // All of these cards need some position, real or estimated. Llegada also needs a leg.
        if (donde != null) {
            // Lists the place and features under the current point.
            Abajo(p, donde)
            Spacer(Modifier.height(Esp.cuatro))
            // Passes vuelo so the window side can default to the leg's seat side.
            Ventanilla(p, donde, vuelo)
            Spacer(Modifier.height(Esp.cuatro))
            // May draw nothing if there is no airspace region and no nearby radio aid.
            Espacio(p, donde)
            if (vuelo != null) {
                Spacer(Modifier.height(Esp.cuatro))
                // The approach card works with the estimated position too.
                Llegada(p, vuelo, donde)
            }
            Spacer(Modifier.height(Esp.cuatro))
        }

        // ── El cielo de satélites ──
        CieloDeArriba(p, cielo, posicion?.rumbo)
        // The satellite sky above uses only the real heading, posicion?.rumbo.
        Spacer(Modifier.height(Esp.cuatro))

        // ── Los hitos ──
        if (hitos.isNotEmpty()) {
            // The milestones section is skipped when the list is empty.
            Rotulo(p, stringResource(R.string.hi_titulo))
            Caja(p) {
                // The count uses the full list size.
                Text(stringResource(R.string.hi_cuantos, hitos.size), color = p.texto2, fontSize = Tipo.chico)
                for (h in hitos.asReversed()) {
                    Spacer(Modifier.height(Esp.dos))
                    Dato(p, h.texto, HORA.format(Instant.ofEpochMilli(h.momento)), h.detalle)
                }
            }
            Spacer(Modifier.height(Esp.cuatro))
        }

        // ── ¿Ves un avión? ──
        Caja(p) {
            // This card always shows and only links to the sighting screen.
            Text(stringResource(R.string.pp_ves_un_avion), color = p.texto, fontSize = Tipo.cuerpo,
                fontWeight = FontWeight.SemiBold)
            // Footnote text under the sighting prompt.
            Text(stringResource(R.string.pp_ves_un_avion_pie), color = p.texto2, fontSize = Tipo.chico)
            // Opens the sighting screen.
            Enlace(p, stringResource(R.string.pp_ves_un_avion_ir), alAbrirAvionQueVeo)
        }
        // Spacing before the screen buttons.
        Spacer(Modifier.height(Esp.cuatro))

        // ── Las demás pantallas ──
        listOf(
            R.string.pp_mi_viaje to alAbrirViaje,
            R.string.pp_datos to alAbrirDatos,
            R.string.pp_clima to alAbrirClima,
            R.string.pp_ver_avionica to alAbrirAvionica,
            R.string.pp_bitacora to alAbrirBitacora,
            R.string.pp_que_significa to alAbrirExplicacion,
            R.string.pp_ver_diagnostico to alAbrirRegistro,
        ).chunked(2).forEach { fila ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Esp.dos)) {
                // chunked(2) pairs the seven entries into rows: three full rows, then a last row
                // with a single button.
                fila.forEach { (texto, accion) ->
                    Box(Modifier.weight(1f)) { Boton(p, stringResource(texto), accion) }
                }
                // The weighted spacer keeps a lone last button at half width instead of stretching
                // it across the row.
                if (fila.size == 1) Spacer(Modifier.weight(1f))
            }
            // Gap after each button row.
            Spacer(Modifier.height(Esp.dos))
        }

        // Extra gap before the data sources.
        Spacer(Modifier.height(Esp.cuatro))
        // The sources heading.
        Rotulo(p, stringResource(R.string.pp_fuentes_titulo))
        // lineHeight is set so the long sources text stays tight at label size.
        Text(stringResource(R.string.pp_fuentes), color = p.texto2, fontSize = Tipo.rotulo, lineHeight = 14.sp)
        Spacer(Modifier.height(Esp.dos))
        // The version shown is the one the build stamps into BuildConfig.
        Text(stringResource(R.string.pp_version, BuildConfig.VERSION_NAME), color = p.texto2, fontSize = Tipo.rotulo)
    }
}

/** Ruta, progreso y momento del tramo en curso. */
@Composable
private fun TarjetaTramo(p: Paleta, vuelo: Vuelo, ahora: ZonedDateTime, posicion: Posicion?, cantidadTramos: Int) {
    // The route, plus the flight number when the leg has one. Otherwise nothing is appended.
    Text(stringResource(R.string.pp_ruta, vuelo.origen.etiqueta, vuelo.destino.etiqueta) +
        (vuelo.numero?.let { " · $it" } ?: ""), color = p.texto, fontSize = Tipo.titulo, fontWeight = FontWeight.Bold)
    // Shown only when more than one leg is loaded.
    if (cantidadTramos > 1) {
        Text(stringResource(R.string.pp_uno_de_tramos, cantidadTramos), color = p.texto2, fontSize = Tipo.chico)
    }
    // One progreso value drives the phase text, the bar and the percentage.
    val progreso = vuelo.progreso(ahora)
    // The time left, used for the 30-minute check and the "left" label.
    val restante = vuelo.restante(ahora)
    // The first matching branch wins. For example, with progreso 0.1 and 20 minutes left,
    // "arriving" is shown before "leaving". A real fix on the ground mid-window overrides both.
    // Between 15% and the last 30 minutes, no line is shown.
    val momento = when {
        progreso >= 1.0 -> stringResource(R.string.pp_llegaste, vuelo.destino.etiqueta)
        // Duration.between(ahora, salida) is the time until departure, formatted by duracion.
        progreso <= 0.0 -> stringResource(R.string.pp_no_despegaste, duracion(Duration.between(ahora, vuelo.salida)))
        posicion?.fase == Fase.EN_TIERRA -> stringResource(R.string.pp_no_despego)
        restante.toMinutes() <= 30 -> stringResource(R.string.pp_llegando, vuelo.destino.etiqueta)
        progreso < 0.15 -> stringResource(R.string.pp_saliendo_de, vuelo.origen.etiqueta)
        else -> null
    }
    // No phase line and no gap when momento is null.
    if (momento != null) Text(momento, color = p.acento, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
    // Gap before the progress bar.
    Spacer(Modifier.height(Esp.dos))
    // La barra de progreso: el tramo hecho, en acento.
    Box(Modifier.fillMaxWidth().height(6.dp).background(p.borde, RoundedCornerShape(3.dp))) {
        // The inner bar's width is progreso as a fraction of the track. For example, 0.4 fills
        // 40%.
        Box(Modifier.fillMaxWidth(progreso.toFloat()).height(6.dp).background(p.acento, RoundedCornerShape(3.dp)))
    }
    Spacer(Modifier.height(Esp.uno))
    // The two labels sit at opposite ends of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // progreso × 100, rounded. For example, 0.456 shows 46.
        Text(stringResource(R.string.pp_falta_porcentaje, (progreso * 100).roundToInt()), color = p.texto2, fontSize = Tipo.chico)
        // Uses duracion, so long remainders switch to days.
        Text(stringResource(R.string.pp_falta, duracion(restante)), color = p.texto2, fontSize = Tipo.chico)
    }
    // The arrival time is llegada's own clock time. Unlike HORA, it is not converted to the
    // phone's zone.
    Dato(p, stringResource(R.string.pp_tu_destino),
        "${vuelo.destino.etiqueta} · ${vuelo.llegada.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))}")
}

/** El mapa: osmdroid con las capas de la app, centrado en el avión. */
@Composable
private fun Mapa(p: Paleta, donde: Posicion?, vuelo: Vuelo?) {
    // The Context used to build the MapView and to toggle radio aids.
    val contexto = LocalContext.current
    // Las capas leen siempre lo último por estas referencias.
    val pos by rememberUpdatedState(donde)
    // rememberUpdatedState lets the overlay lambdas, captured once when the map is built, read the
    // latest leg instead of the first one.
    val tramo by rememberUpdatedState(vuelo)
    // The day flag is read the same way, so every layer changes palette without the map being
    // rebuilt.
    val dia by rememberUpdatedState(p == DIA)
    // A counter whose only job is to change. Reading it in update forces a re-center.
    var centrar by remember { mutableStateOf(0) }
    // Remembered, so one MapView lives for as long as this composable stays in composition. The
    // starting zoom is 7.
    val mapa = remember {
        MapView(contexto).apply {
            // Multi-touch lets the user pinch-zoom and pan.
            setMultiTouchControls(true)
            controller.setZoom(7.0)
            // osmdroid draws overlays in list order, so the plane, added last, is drawn over every
            // other layer.
            overlays.addAll(listOf(
                CapaMapaMundo { dia }, CapaPlano { dia }, CapaPistas { dia },
                CapaEspacioAereo({ true }, { dia }), CapaRadioayudas({ Radioayudas.visibles }, { dia }),
                CapaEtiquetas { dia }, CapaAeropuertos({ tramo }, { dia }), CapaAvion({ pos }, { dia }),
            ))
        }
    }
    // Detaches the MapView when it leaves composition.
    DisposableEffect(mapa) { onDispose { mapa.onDetach() } }
    // Recortado a su caja: el mapa pinta su fondo sobre todo el lienzo.
    Box(Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, p.borde, RoundedCornerShape(12.dp))) {
        // factory just hands back the remembered view. Only the center is set here, so a user's
        // zoom is kept, but any pan is undone at the next update that re-centers. With donde null,
        // the map stays where it was.
        AndroidView(factory = { mapa }, modifier = Modifier.fillMaxSize(), update = { m ->
            // Se lee aquí para que cada posición nueva (o «centrar») vuelva a centrar y pintar.
            centrar
            Radioayudas.visibles
            donde?.let { m.controller.setCenter(GeoPoint(it.lat, it.lon)) }
            m.invalidate()
        })
    }
    // The two map links sit at opposite ends of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Re-centers even when the position has not changed, because the counter change triggers
        // update.
        Enlace(p, stringResource(R.string.pp_centrar)) { centrar++ }
        // The label follows Radioayudas.visibles, which update also reads, so toggling redraws the
        // map.
        Enlace(p, stringResource(if (Radioayudas.visibles) R.string.pp_ocultar_del_mapa else R.string.pp_ver_en_mapa)) {
            Radioayudas.alternar(contexto)
        }
    }
}

/** Lo que hay abajo: el pueblo más cercano, la región, el accidente y la hora. */
@Composable
private fun Abajo(p: Paleta, donde: Posicion) {
    // Heading for what lies below.
    Rotulo(p, stringResource(R.string.pp_abajo_tuyo))
    // A note appears first when the point is estimated.
    Caja(p) {
        // Warns that the point below comes from the schedule.
        if (donde.estimada) Text(stringResource(R.string.pp_calculado_horario), color = p.acento, fontSize = Tipo.chico)
        // Null when no place is close enough. The fallback text quotes RADIO_MAXIMO_KM.
        val cerca = Lugares.masCercano(donde.lat, donde.lon)
        if (cerca != null) {
            // The nearest place's name, in large text.
            Text(cerca.lugar.nombre, color = p.texto, fontSize = Tipo.grande, fontWeight = FontWeight.Bold)
            // Country, rounded distance and compass direction to that place.
            Text(stringResource(R.string.pp_abajo_pie, cerca.lugar.pais, cerca.distanciaKm.roundToInt(), Geo.rosa(cerca.rumbo)),
                color = p.texto2, fontSize = Tipo.chico)
        } else {
            // The nothing-nearby text.
            Text(stringResource(R.string.pp_nada_cerca), color = p.texto, fontSize = Tipo.titulo, fontWeight = FontWeight.Bold)
            // Quotes the search radius.
            Text(stringResource(R.string.pp_nada_cerca_pie, Lugares.RADIO_MAXIMO_KM.roundToInt()), color = p.texto2, fontSize = Tipo.chico)
        }
        // One line per region returned, in the order Geografia gives them.
        for (r in Geografia.sobreQueEstoy(donde.lat, donde.lon)) {
            // The region's local name and its class in words.
            Text(stringResource(R.string.gf_estas_sobre, nombreLocal(r), claseEnPalabras(r.id)), color = p.texto, fontSize = Tipo.cuerpo)
        }
        // The pair is the peak and its distance in km. The block is skipped when none is returned.
        Geografia.picoMasCercano(donde.lat, donde.lon)?.let { (a, km) ->
            val altura = Unidades.altura(a.alturaM?.toDouble())
            // The peak's height is shown only when it converts to the chosen units.
            Text(if (altura != null) stringResource(R.string.gf_pico_con_altura, a.nombre, Unidades.miles(altura), Unidades.rotuloAltura, km.roundToInt())
                else stringResource(R.string.gf_pico, a.nombre, km.roundToInt()), color = p.texto2, fontSize = Tipo.chico)
        }
        // Formats the size of the hour difference: "%.1f", then a trailing 0, then a trailing
        // separator are dropped. So 2.0 becomes "2", 5.5 stays "5.5", and a decimal comma ("2,0")
        // also becomes "2". The sign comes from choosing the plus or minus string.
        Husos.horaAbajo(donde.lat, donde.lon, donde.momento)?.let { h ->
            val dif = Unidades.num("%.1f", abs(h.difHoras)).removeSuffix("0").trimEnd('.', ',')
            // An equal hour gets its own text instead of "+0".
            Dato(p, stringResource(R.string.pp_hora_abajo), "${h.hora} · ${h.nombre}",
                if (h.difHoras == 0.0) stringResource(R.string.pp_hora_abajo_igual)
                else stringResource(R.string.pp_hora_abajo_dif,
                    stringResource(if (h.difHoras > 0) R.string.pp_mas_h else R.string.pp_menos_h, dif)))
        }
    }
}

/** Los pueblos que se ven por la ventanilla del lado elegido (de entrada, el del asiento). */
@Composable
private fun Ventanilla(p: Paleta, donde: Posicion, vuelo: Vuelo?) {
    // Keyed on vuelo, so the chosen side resets whenever the leg changes. It defaults to left when
    // there is no leg or no seat side.
    var lado by remember(vuelo) { mutableStateOf(vuelo?.ladoVentanilla ?: Vuelo.Lado.IZQUIERDA) }
    // Heading for the window card.
    Rotulo(p, stringResource(R.string.pp_ventanilla))
    // The side chips come first, then the places on that side.
    Caja(p) {
        // The two chips sit side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(Esp.dos)) {
            // Each chip sets lado, which recomposes the list below for that side.
            listOf(Vuelo.Lado.IZQUIERDA to R.string.pp_izquierda, Vuelo.Lado.DERECHA to R.string.pp_derecha)
                .forEach { (l, texto) -> Ficha(p, stringResource(texto), lado == l) { lado = l } }
        }
        // Gap before the list.
        Spacer(Modifier.height(Esp.dos))
        // A local copy so the null check smart-casts.
        val rumbo = donde.rumbo
        // Without a heading, left and right have no meaning.
        if (rumbo == null) {
            // Asks the user to move so a heading exists.
            Text(stringResource(R.string.pp_hace_falta_moverse), color = p.texto2, fontSize = Tipo.chico)
            // Ends the card early, after the chips but with no list.
            return@Caja
        }
        // The side becomes an angle off the heading: -90 for left, +90 for right.
        val lugares = Lugares.porLaVentanilla(donde.lat, donde.lon, rumbo, if (lado == Vuelo.Lado.IZQUIERDA) -90 else 90)
        // An empty side gets its own text, quoting the search radius.
        if (lugares.isEmpty()) {
            // The nothing-on-this-side text.
            Text(stringResource(R.string.pp_nada_de_ese_lado, Lugares.RADIO_MAXIMO_KM.roundToInt()), color = p.texto2, fontSize = Tipo.chico)
        }
        // Places in the order Lugares returns them.
        for (c in lugares) {
            // Each place with its country, rounded distance and compass direction.
            Dato(p, c.lugar.nombre, stringResource(R.string.pp_pais_rumbo, c.lugar.pais, c.distanciaKm.roundToInt(), Geo.rosa(c.rumbo)))
        }
        // The footnote about the list order is shown only when the list has places.
        if (lugares.isNotEmpty()) Text(stringResource(R.string.pp_de_cerca_a_lejos), color = p.texto2, fontSize = Tipo.rotulo)
    }
}

/** Espacio aéreo de aquí y radioayuda más cercana. */
@Composable
private fun Espacio(p: Paleta, donde: Posicion) {
    // Null outside every known region. Then the airspace card is skipped, but the radio aid below
    // can still show.
    val region = EspacioAereo.en(donde.lat, donde.lon)
    if (region != null) {
        // claseDe maps the region to the string ids for its title and explanation.
        val clase = claseDe(region)
        // Heading for the airspace card.
        Rotulo(p, stringResource(R.string.pp_espacio_aereo))
        // The region card.
        Caja(p) {
            // The region's name.
            Text(region.nombre, color = p.texto, fontSize = Tipo.titulo, fontWeight = FontWeight.Bold)
            // The class title.
            Text(stringResource(clase.tituloId), color = p.acento, fontSize = Tipo.cuerpo)
            // The class explanation.
            Text(stringResource(clase.explicacionId), color = p.texto2, fontSize = Tipo.chico)
            // Adds an extra line for oceanic regions only.
            if (region.oceanico) Text(stringResource(R.string.pp_oceanico), color = p.texto2, fontSize = Tipo.chico)
            // A footnote shown with every region.
            Text(stringResource(R.string.pp_fir_aproximado), color = p.texto2, fontSize = Tipo.rotulo)
        }
        // The spacer belongs to the airspace card, so it is not doubled when the card is missing.
        Spacer(Modifier.height(Esp.cuatro))
    }
    // Returning here ends the composable. With no aid, nothing else is drawn.
    val fijo = Radioayudas.masCercana(donde.lat, donde.lon, donde.alturaM) ?: return
    // The aid itself. fijo also holds the radial and distance to it.
    val ayuda = fijo.ayuda
    // Heading for the radio aid card.
    Rotulo(p, stringResource(R.string.pp_radioayuda))
    // Identifier, name and type, followed by the bearing and distance.
    Caja(p) {
        // The first line shows the identifier, name and type.
        Text("${ayuda.ident} · ${ayuda.nombre} (${ayuda.tipo})", color = p.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
        // An NDB has no radial, so its row gets a blank label and only the distance.
        if (!ayuda.esNdb) Dato(p, stringResource(R.string.pp_ra_radial, fijo.radial), stringResource(R.string.pp_ra_nm, Unidades.num("%.1f", fijo.nm)))
        else Dato(p, "", stringResource(R.string.pp_ra_nm, Unidades.num("%.1f", fijo.nm)))
        // The frequency line appears only when the aid has a frequency, with separate wording for
        // NDBs.
        ayuda.frecuencia?.let {
            // Picks the NDB or non-NDB frequency string.
            Text(stringResource(if (ayuda.esNdb) R.string.pp_ra_frec_ndb else R.string.pp_ra_frec, it), color = p.texto2, fontSize = Tipo.chico)
        }
        // The no-DME line is shown only for aids without DME.
        if (!ayuda.tieneDme) Text(stringResource(R.string.pp_ra_no_es_dme), color = p.texto2, fontSize = Tipo.rotulo)
    }
}

/** Camino al destino: descenso, pista alineada y posible desvío. */
@Composable
private fun Llegada(p: Paleta, vuelo: Vuelo, donde: Posicion) {
    // Aproximacion.de combines the leg and the current point. Every line in the card comes from
    // this one result.
    val e = Aproximacion.de(vuelo, donde)
    // Distance to the destination first, then the descent text.
    Caja(p) {
        // Distance to the destination, rounded to whole km with thousands grouping.
        Dato(p, stringResource(R.string.pp_el_destino), stringResource(R.string.pp_km, Unidades.miles(e.kmAlDestino.roundToInt())))
        // The descent text from Aproximacion.
        Text(Aproximacion.frase(e), color = p.texto, fontSize = Tipo.cuerpo)
        // The descent rule footnote.
        Text(stringResource(R.string.pp_regla_descenso), color = p.texto2, fontSize = Tipo.rotulo)
        // A local copy so the null check smart-casts.
        val cabecera = e.cabecera
        // The alignment block appears only when a runway end is lined up.
        if (cabecera != null) {
            // Gap before the alignment block.
            Spacer(Modifier.height(Esp.dos))
            // The alignment heading.
            Text(stringResource(R.string.pp_alineado), color = p.acento, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
            // The airport name falls back to empty text when there is none.
            Text(stringResource(R.string.pp_alineado_de, cabecera.id, e.aeropuertoAlineado?.etiqueta ?: ""), color = p.texto, fontSize = Tipo.cuerpo)
            // Chooses between two strings by rumboDerivado. Both show the rounded runway heading.
            Text(stringResource(if (cabecera.rumboDerivado) R.string.pp_rumbo_pista_derivado else R.string.pp_rumbo_pista,
                cabecera.rumbo.roundToInt()), color = p.texto2, fontSize = Tipo.chico)
            // The runway's direction on the compass rose.
            Text(stringResource(R.string.pp_pista_hacia, Geo.rosa(cabecera.rumbo)), color = p.texto2, fontSize = Tipo.chico)
            // Uses a separate text when the runway has no surface.
            e.pista?.let { pista ->
                Text(pista.superficie?.let { stringResource(R.string.pp_pista_datos, Unidades.miles(pista.largoM), it) }
                    ?: stringResource(R.string.pp_pista_datos_sin_sup, Unidades.miles(pista.largoM)), color = p.texto2, fontSize = Tipo.chico)
            }
        }
        // The diversion block is drawn in the alert color, and only when a diversion is returned.
        e.desvio?.let { d ->
            Spacer(Modifier.height(Esp.dos))
            // The diversion heading, in the alert color.
            Text(stringResource(R.string.pp_desvio_titulo), color = p.alerta, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold)
            // The diversion airport and its rounded distance.
            Text(stringResource(R.string.pp_desvio_cuerpo, d.etiqueta, e.kmAlDesvio.roundToInt()), color = p.texto, fontSize = Tipo.chico)
            // The diversion footnote.
            Text(stringResource(R.string.pp_desvio_pie), color = p.texto2, fontSize = Tipo.rotulo)
        }
    }
}

/** El cielo de satélites, con la nariz o el norte arriba. */
@Composable
private fun CieloDeArriba(p: Paleta, cielo: Cielo?, rumbo: Double?) {
    // Starts hidden. The state is local, so it resets when this composable leaves composition.
    var visible by remember { mutableStateOf(false) }
    // Nose up is the default mode.
    var nariz by remember { mutableStateOf(true) }
    // The heading and the show/hide link share one row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Heading for the satellite section.
        Rotulo(p, stringResource(R.string.pp_satelites))
        // Toggles the section open or closed.
        Enlace(p, stringResource(if (visible) R.string.pp_ocultar else R.string.pp_ver_cielo)) { visible = !visible }
    }
    // When hidden, only the heading row is drawn.
    if (!visible) return
    // The open section card.
    Caja(p) {
        // Without satellite status, the card shows only a notice.
        if (cielo == null) {
            // The no-status text.
            Text(stringResource(R.string.pp_sin_estado_satelites), color = p.texto2, fontSize = Tipo.chico)
            // Ends the card early.
            return@Caja
        }
        // The two mode chips sit side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(Esp.dos)) {
            // The nose-up chip.
            Ficha(p, stringResource(R.string.cielo_nariz_rotulo), nariz) { nariz = true }
            // The north-up chip.
            Ficha(p, stringResource(R.string.cielo_norte), !nariz) { nariz = false }
        }
        // Gap before the sky view.
        Spacer(Modifier.height(Esp.dos))
        // Con la nariz arriba hace falta el rumbo; sin él, norte arriba.
        val giro = if (nariz) rumbo else null
        // giro is null in north-up mode, and also in nose-up mode when there is no heading. Either
        // way, the nose, side and tail labels are left out.
        if (giro != null) Text(stringResource(R.string.cielo_nariz), color = p.acento, fontSize = Tipo.rotulo,
            modifier = Modifier.align(Alignment.CenterHorizontally))
        // The sky sits between the side labels.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The left label, shown only when rotating.
            if (giro != null) Text(stringResource(R.string.cielo_izquierda), color = p.texto2, fontSize = Tipo.rotulo)
            // The sky takes the remaining width between the side labels.
            CieloDeSatelites(cielo, p, Modifier.weight(1f), giro)
            // The right label, shown only when rotating.
            if (giro != null) Text(stringResource(R.string.cielo_derecha), color = p.texto2, fontSize = Tipo.rotulo)
        }
        // The tail label is centered below the sky.
        if (giro != null) Text(stringResource(R.string.cielo_cola_rotulo), color = p.texto2, fontSize = Tipo.rotulo,
            modifier = Modifier.align(Alignment.CenterHorizontally))
        // The caption tracks the chosen mode, not the drawing. With nose up but no heading, the
        // sky is drawn north-up and the caption says the heading is missing.
        Text(stringResource(when {
            // The case of nose up with no heading.
            nariz && rumbo == null -> R.string.cielo_nariz_falta_rumbo
            // Nose up with a heading.
            nariz -> R.string.cielo_nariz_pie
            else -> R.string.cielo_norte_pie
        }), color = p.texto2, fontSize = Tipo.chico)
        // Gap before the summary.
        Spacer(Modifier.height(Esp.dos))
        // Shown under the sky in both modes.
        ResumenConstelaciones(cielo, p)
        // Gap before the legend.
        Spacer(Modifier.height(Esp.dos))
        // The legend for the sky.
        Text(stringResource(R.string.pp_leyenda_cielo), color = p.texto2, fontSize = Tipo.rotulo)
    }
}

/** "34.6037° S · 58.3816° O", con las letras del idioma. */
@Composable
private fun coordenadas(pos: Posicion): String = stringResource(R.string.pp_coordenadas,
    Unidades.num("%.4f", abs(pos.lat)), Geo.latEnLetras(pos.lat), Unidades.num("%.4f", abs(pos.lon)), Geo.lonEnLetras(pos.lon))

/** Una duración como "2 h 05", o con días si los hay. */
@Composable
private fun duracion(d: Duration): String {
    // A day or more switches to the days string with the leftover hours. For example, 26 h 10
    // gives 1 day and 2 h. Under a day, 125 minutes gives "2 h 05".
    val dias = d.toDays()
    return if (dias > 0) stringResource(R.string.pp_dias, dias.toInt(), d.toHours().toInt() % 24)
    else "%d h %02d".format(d.toHours(), d.toMinutes() % 60)
}

/**
 * Section heading: small, spaced-out secondary text, followed by a fixed 6 dp gap.
 */
@Composable
private fun Rotulo(paleta: Paleta, texto: String) {
    // The heading text.
    Text(texto, color = paleta.texto2, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
    // The fixed gap under the heading.
    Spacer(Modifier.height(6.dp))
}

/**
 * Every card uses this. It is a full-width rounded panel on the palette surface at 28% opacity.
 */
@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    // The panel column.
    Column(
        Modifier.fillMaxWidth()
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) { contenido() }
}

/**
 * A label on the left and a monospace value on the right. The optional extra line goes underneath.
 */
@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String, extra: String? = null) {
    // The label and value row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label.
        Text(etiqueta, color = paleta.texto2, fontSize = 13.sp)
        // The value.
        Text(valor, color = paleta.texto, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
    // The extra line is dimmed to 80% opacity.
    if (extra != null) Text(extra, color = paleta.texto2.copy(alpha = 0.8f), fontSize = 11.sp)
}

/** Un botón: caja con borde de acento. */
@Composable
private fun Boton(paleta: Paleta, texto: String, alTocar: () -> Unit) {
    // clickable comes before padding in the chain, so the whole bordered box, padding included,
    // responds to taps.
    Text(texto, color = paleta.acento, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().border(1.dp, paleta.acento, RoundedCornerShape(10.dp))
            .clickable { alTocar() }.padding(horizontal = Esp.tres, vertical = Esp.dos))
}

/** Un enlace de texto en acento. */
@Composable
private fun Enlace(paleta: Paleta, texto: String, alTocar: () -> Unit) {
    // The padding comes after clickable, so the vertical padding is part of the touch target.
    Text(texto, color = paleta.acento, fontSize = 13.sp,
        modifier = Modifier.clickable { alTocar() }.padding(vertical = Esp.uno))
}

/** Una ficha elegible (lado de la ventanilla, modo del cielo). */
@Composable
private fun Ficha(paleta: Paleta, texto: String, elegida: Boolean, alTocar: () -> Unit) {
    // The chosen chip gets accent text on an accent tint at 22%. The others use body text on the
    // surface at 25%.
    Text(texto, color = if (elegida) paleta.acento else paleta.texto, fontSize = 12.5.sp,
        modifier = Modifier
            .background(if (elegida) paleta.acento.copy(alpha = 0.22f) else paleta.superficie.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .clickable { alTocar() }.padding(horizontal = 10.dp, vertical = 6.dp))
}
