/*
 * Builds the screen for adding or editing one flight. The user picks the origin and destination
 * airports, a departure date and the departure and arrival times, and may add a flight number and
 * a seat. The form goes through Vuelo.desde again each time one of those inputs changes. Every
 * form field lives in its own MutableState inside PantallaVuelo, and the helpers buscarSiValido,
 * procesarTramos and seleccionarTramo write straight into those states, so a flight-number search
 * or a tapped itinerary leg refills the same form the user edits by hand. The computed result
 * picks one of three panels (missing fields, a rejection reason, or a summary), and it enables
 * saving only when it is Ok.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.style.TextOverflow
import java.time.Duration
import java.time.ZonedDateTime
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors

/**
 * Seeds the form from vuelo only on first composition, because each remember below has no key;
 * passing a different vuelo later to the same composition keeps the old values. The screen itself
 * saves nothing: it hands one Vuelo to alGuardar, a list of legs to alGuardarViaje, or calls
 * alCancelar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaVuelo(
    p: Paleta,
    vuelo: Vuelo?,                          // null = es un vuelo nuevo; si viene, estás editando ese
    alGuardar: (Vuelo) -> Unit,
    alGuardarViaje: (List<Vuelo>) -> Unit,  // si el vuelo salió de una búsqueda con escalas, las guardamos todas de una vez
    alCancelar: () -> Unit,
) {
    // Estado del formulario. Si estás editando, empezamos con los datos que ya tenías.
    val origenState = remember { mutableStateOf<Aeropuerto?>(vuelo?.origen) }; var origen by origenState
    // Each field is kept both as its MutableState object, which is handed to the helper functions
    // so they can write into it, and as a delegated var for plain reads and writes inside this
    // composable.
    val destinoState = remember { mutableStateOf<Aeropuerto?>(vuelo?.destino) }; var destino by destinoState
    val fechaState = remember { mutableStateOf<LocalDate?>(vuelo?.salida?.toLocalDate()) }; var fecha by fechaState
    val horaSalidaState = remember { mutableStateOf<LocalTime?>(vuelo?.salida?.toLocalTime()) }; var horaSalida by horaSalidaState
    // Only the time of llegada is kept, not its date; Vuelo.desde gets no arrival date, so it has
    // to work that out from the departure date and the two times.
    val horaLlegadaState = remember { mutableStateOf<LocalTime?>(vuelo?.llegada?.toLocalTime()) }; var horaLlegada by horaLlegadaState
    // In the form, "no number" and "no seat" are empty strings; they only become null when trimmed
    // and passed to Vuelo.desde.
    val numeroState = remember { mutableStateOf(vuelo?.numero ?: "") }; var numero by numeroState
    val asientoState = remember { mutableStateOf(vuelo?.asiento ?: "") }; var asiento by asientoState
    var verDetalles by remember { mutableStateOf(false) }
    // Qué selector de fecha u hora está abierto.
    var eligiendoFecha by remember { mutableStateOf(false) }
    // Each flag is set by tapping its Selector card and cleared by its own dialog when that dialog
    // closes.
    var eligiendoSalida by remember { mutableStateOf(false) }
    var eligiendoLlegada by remember { mutableStateOf(false) }
    // buscando is only read here. buscarSiValido sets it to true before launching and passes the
    // state object on to BusquedaDeVuelo.
    val buscandoState = remember { mutableStateOf(false) }; val buscando by buscandoState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Holds the last flight-number finding; while it is non-null, the itinerary card is drawn
    // between the search row and the route fields.
    val hallazgoState = remember { mutableStateOf<BuscarVuelo.Hallazgo?>(null) }; var hallazgo by hallazgoState
    // This scope belongs to this composition, so a search launched in it is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Passed to the non-composable helpers, which need it to read string resources outside
    // composition.
    val context = LocalContext.current

    // El resultado del cálculo. `remember` con las claves lo recalcula solo cuando cambia algo del
    // formulario; si no, devuelve la versión guardada.
    val resultado = remember(
        origen, destino, fecha, horaSalida, horaLlegada, numero, asiento,
    ) {
        // The delegated vars are copied into locals because Kotlin cannot smart-cast a delegated
        // property; after the null check the locals are non-null.
        val o = origen; val d = destino; val f = fecha; val s = horaSalida; val l = horaLlegada
        // Any missing required field yields null rather than a Problema; the panel below treats
        // null as "fields missing" and lists them. A blank number or seat such as "  " becomes
        // null after trimming.
        if (o == null || d == null || f == null || s == null || l == null) null
        else Vuelo.desde(
            origen = o, destino = d, fechaSalida = f, horaSalida = s, horaLlegada = l,
            numero = numero.trim().ifBlank { null },
            asiento = asiento.trim().ifBlank { null },
        )
    }
    // Null both while fields are missing and when the data was rejected; the save button is gated
    // on this value alone.
    val vueloResultado = (resultado as? Vuelo.Resultado.Ok)?.vuelo

    // Anotamos en el registro cada vez que el resultado del cálculo cambia (solo cuando cambia,
    // no en cada recomposición).
    LaunchedEffect(resultado) {
        // resultado is the effect key, so the effect restarts and writes a log line only when the
        // computed value differs by equals from the previous one, not on every recomposition.
        when (resultado) {
            is Vuelo.Resultado.Problema ->
                Registro.anotar("carga", "RECHAZADO: ${resultado.motivo}")
            is Vuelo.Resultado.Ok -> {
                val v = resultado.vuelo
                // Duration is written as whole hours and leftover minutes with no padding: 425
                // minutes gives 7 and 425 % 60 = 5, so "7h5". The distance is rounded to whole km.
                Registro.anotar("carga", "OK ${v.origen.iata}→${v.destino.iata} " +
                    "${v.salida.toLocalDate()} ${v.salida.toLocalTime()} → " +
                    "${v.llegada.toLocalDate()} ${v.llegada.toLocalTime()} · " +
                    "${v.duracion.toHours()}h${v.duracion.toMinutes() % 60} · " +
                    "${v.distanciaKm.roundToInt()} km · husos ${v.husos}")
            }
            // Missing fields are not logged.
            null -> {}
        }
    }

    // Modifier order matters here: safeDrawingPadding comes before verticalScroll, so the scroll
    // area stays clear of system bars, and the 16 dp padding after it sits inside the scrolled
    // content and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.fondo)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.pv_titulo), color = p.texto,
            fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.pv_subtitulo),
            color = p.texto2, fontSize = 13.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(18.dp))

        // === BÚSQUEDA POR VUELO ===
        // Si el número ya lo conocés, va más rápido que llenar el formulario.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                // Typed text is uppercased before it is stored, and any earlier search error is
                // cleared on each keystroke; "EK248" is only the placeholder.
                CampoTexto(p, stringResource(R.string.pv_vuelo_opcional), numero, "EK248", { s ->
                    numero = s.uppercase()
                    error = null
                })
            }
            // Clearing hallazgo first hides the previous itinerary while the new search runs. The
            // enabled rule (at least 3 characters, no search running) is checked again inside
            // buscarSiValido.
            Button(
                onClick = {
                    hallazgo = null
                    // De ahí salen el origen, el destino y las horas.
                    buscarSiValido(scope, numeroState, buscandoState, errorState, context, hallazgoState,
                        fechaState, origenState, destinoState, horaSalidaState, horaLlegadaState)
                },
                enabled = numero.length >= 3 && !buscando,
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.acento, contentColor = Color(0xFF0A2647))
            ) { Text(stringResource(if (buscando) R.string.pv_buscando else R.string.pv_buscar), fontWeight = FontWeight.SemiBold) }
        }

        // Shows the last search or itinerary message; typing in the number field clears it.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = p.texto2, fontSize = 12.5.sp, lineHeight = 18.sp)
        }

        // enHora is recomputed only when the finding or the chosen date changes; with no date yet,
        // LocalDate.now() supplies the day.
        hallazgo?.let { h ->
            val enHora = remember(h, fecha) { BuscarVuelo.enHora(h, fecha ?: LocalDate.now()) }
            Spacer(Modifier.height(14.dp))
            // "Load all" builds every leg at once through procesarTramos; loading a single leg
            // refills the form through seleccionarTramo, leaving saving to the user.
            Itinerario(
                p, h, enHora, origen, destino,
                onCargarVuelo = { procesarTramos(enHora, alGuardarViaje, context, h, asientoState, errorState) },
                onCargarTramo = { i ->
                    seleccionarTramo(h, enHora, origenState, destinoState, horaSalidaState, horaLlegadaState, fechaState, i)
                },
            )
        }
        Spacer(Modifier.height(18.dp))

        // === RUTA ===
        BuscadorAeropuerto(p, stringResource(R.string.pv_desde), origen) { origen = it }
        Spacer(Modifier.height(12.dp))
        // Picking an airport only replaces origin or destination. A visible itinerary stays, and
        // it re-marks which leg is loaded by comparing ICAO codes with these two values.
        BuscadorAeropuerto(p, stringResource(R.string.pv_hasta), destino) { destino = it }
        Spacer(Modifier.height(16.dp))

        // === FECHA Y HORAS ===
        Selector(p, stringResource(R.string.pv_fecha_salida), fecha?.format(F_FECHA_LARGA), stringResource(R.string.pv_toca_fecha)) { eligiendoFecha = true }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each Selector shows the formatted value, or the prompt while the value is null;
            // tapping only raises the flag that opens the matching dialog.
            Box(Modifier.weight(1f)) { Selector(p, stringResource(R.string.pv_sale_a_las), horaSalida?.format(F_HORA), stringResource(R.string.pv_toca)) { eligiendoSalida = true } }
            Box(Modifier.weight(1f)) { Selector(p, stringResource(R.string.pv_llega_a_las), horaLlegada?.format(F_HORA), stringResource(R.string.pv_toca)) { eligiendoLlegada = true } }
        }
        Spacer(Modifier.height(10.dp))

        // === OPCIONALES ===
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The seat is uppercased as typed, so "27a" is stored as "27A".
            Box(Modifier.weight(1f)) { CampoTexto(p, stringResource(R.string.pv_asiento_opcional), asiento, "27A") { asiento = it.uppercase() } }
            // This empty weighted box keeps the seat field at half the row width.
            Box(Modifier.weight(1f)) {}
        }
        Spacer(Modifier.height(18.dp))

        // === RESULTADO: el mundo habla (lenguaje de usuario) ===
        when {
            // Faltan datos: Mostramos cuáles, en español plano, en vez de un error genérico.
            resultado == null -> {
                // Missing fields are collected in a fixed order: origin, destination, date,
                // departure time, arrival time.
                val faltantes = buildList {
                    if (origen == null) add(stringResource(R.string.pv_falta_origen))
                    if (destino == null) add(stringResource(R.string.pv_falta_destino))
                    if (fecha == null) add(stringResource(R.string.pv_falta_fecha))
                    if (horaSalida == null) add(stringResource(R.string.pv_falta_salida))
                    if (horaLlegada == null) add(stringResource(R.string.pv_falta_llegada))
                }
                // One item is shown alone. For more, all but the last are comma-joined and pv_y
                // joins them with the last, e.g. [origin, date, arrival] gives "origin, date" plus
                // "arrival".
                val detalleFaltantes = if (faltantes.size == 1) faltantes[0]
                    else stringResource(R.string.pv_y, faltantes.dropLast(1).joinToString(", "), faltantes.last())
                Column(
                    Modifier.fillMaxWidth().background(p.superficie, RoundedCornerShape(12.dp)).padding(14.dp)
                ) {
                    Text(stringResource(R.string.pv_falta, detalleFaltantes),
                        color = p.texto, fontSize = 13.5.sp, lineHeight = 19.sp)
                }
            }
            // Los datos no cierran: mostramos el motivo.
            resultado is Vuelo.Resultado.Problema -> {
                // The translucent red background is a fixed colour, not taken from the palette;
                // only the title uses p.alerta.
                Column(
                    Modifier.fillMaxWidth().background(
                        Color(0x22FF5A5A), RoundedCornerShape(12.dp)).padding(14.dp)
                ) {
                    Text(stringResource(R.string.pv_no_cierra),
                        color = p.alerta, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(5.dp))
                    // The rejection reason from Vuelo.desde is shown as is.
                    Text(resultado.motivo, color = p.texto, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
            // Todo cierra: resumen del vuelo y, a pedido, los detalles.
            resultado is Vuelo.Resultado.Ok -> {
                val v = resultado.vuelo
                Column(
                    Modifier.fillMaxWidth().background(p.superficie, RoundedCornerShape(12.dp)).padding(15.dp)
                ) {
                    Text(stringResource(R.string.pv_ruta, v.origen.iata, v.destino.iata),
                        color = p.texto, fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace)
                    // When an airport has no city, its country is shown instead.
                    Text(stringResource(R.string.pv_ciudades,
                        v.origen.ciudad ?: v.origen.pais, v.destino.ciudad ?: v.destino.pais),
                        color = p.texto2, fontSize = 12.5.sp)
                    Spacer(Modifier.height(14.dp))
                    // Whole hours and the minutes left over, e.g. 820 minutes gives 13 and 40.
                    Dato(p, stringResource(R.string.pv_dura),
                        stringResource(R.string.pv_duracion,
                            v.duracion.toHours().toInt(), (v.duracion.toMinutes() % 60).toInt()))
                    // Uses the arrival's own date, which can differ from the departure date chosen
                    // above, plus the destination city or, without one, its IATA code.
                    Dato(p, stringResource(R.string.pv_llegas),
                        stringResource(R.string.pv_llegas_valor,
                            v.llegada.toLocalDate().format(F_FECHA_LARGA),
                            v.llegada.toLocalTime().format(F_HORA),
                            v.destino.ciudad ?: v.destino.iata))
                    // husos is signed: a positive value picks pv_adelantas, a negative one
                    // pv_atrasas, and either is shown as its absolute value; zero hides the row.
                    if (v.husos != 0) {
                        Dato(p, stringResource(R.string.pv_el_reloj),
                            stringResource(if (v.husos > 0) R.string.pv_adelantas else R.string.pv_atrasas,
                                abs(v.husos)))
                    }
                    // The window row appears only when ladoVentanilla is non-null.
                    v.ladoVentanilla?.let { lado ->
                        Dato(p, stringResource(R.string.pv_tu_ventanilla),
                            stringResource(if (lado == Vuelo.Lado.IZQUIERDA) R.string.pv_izquierda else R.string.pv_derecha))
                    }
                    Spacer(Modifier.height(10.dp))
                    // verDetalles is not keyed on resultado, so the details stay open or closed
                    // across edits to the form.
                    Text(stringResource(if (verDetalles) R.string.pv_ocultar else R.string.pv_ver),
                        modifier = Modifier.clickable { verDetalles = !verDetalles },
                        color = p.acento, fontSize = 12.5.sp)
                    if (verDetalles) {
                        Spacer(Modifier.height(10.dp))
                        Dato(p, stringResource(R.string.pv_distancia),
                            stringResource(R.string.pv_distancia_valor, v.distanciaKm.roundToInt()))
                        Dato(p, stringResource(R.string.pv_velocidad),
                            stringResource(R.string.pv_velocidad_valor, v.velocidadMediaKmH.roundToInt()))
                        // Time-zone ids are shown raw, as stored on each Aeropuerto.
                        Dato(p, stringResource(R.string.pv_huso_salida), v.origen.huso)
                        Dato(p, stringResource(R.string.pv_huso_llegada), v.destino.huso)
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.pv_circulo_maximo),
                            color = p.texto2, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // === ACCIONES ===
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = alCancelar, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.cancelar), color = p.texto2)
            }
            // Saves only the current Ok result; while fields are missing or rejected the button is
            // disabled and the let does nothing.
            Button(
                onClick = { vueloResultado?.let(alGuardar) },
                modifier = Modifier.weight(1f),
                enabled = vueloResultado != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.acento, contentColor = Color(0xFF0A2647)),
            ) { Text(stringResource(R.string.pv_guardar), fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(24.dp))
    }

    // === DIÁLOGOS ===
    if (eligiendoFecha) {
        // The Material picker works in UTC milliseconds, so the LocalDate is turned into UTC
        // midnight here and read back in UTC on confirm. Mixing in the device zone on either side
        // could move the day by one.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = fecha?.atStartOfDay(java.time.ZoneOffset.UTC)
                ?.toInstant()?.toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { eligiendoFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // If nothing is selected on confirm, fecha keeps its old value and the
                        // dialog still closes.
                        fecha = java.time.Instant.ofEpochMilli(it)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        Registro.anotar("carga", "fecha elegida: $fecha")
                    }
                    eligiendoFecha = false
                }) { Text(stringResource(R.string.pv_listo)) }
            },
            dismissButton = { TextButton(onClick = { eligiendoFecha = false }) { Text(stringResource(R.string.cancelar)) } },
        ) { DatePicker(state = state) }
    }
    // Diálogos de hora de salida y de llegada.
    if (eligiendoSalida)
        // DialogoHora calls back on confirm, cancel and dismiss alike. On cancel it passes the old
        // value back, so the assignment leaves the time unchanged and the flag is still cleared.
        DialogoHora(p, stringResource(R.string.pv_hora_salida), horaSalida) {
            horaSalida = it; Registro.anotar("carga", "hora de salida elegida: $it"); eligiendoSalida = false
        }
    if (eligiendoLlegada)
        DialogoHora(p, stringResource(R.string.pv_hora_llegada), horaLlegada) {
            horaLlegada = it; Registro.anotar("carga", "hora de llegada elegida: $it"); eligiendoLlegada = false
        }
}

// Formatos fijos de fecha y hora.
private val F_FECHA_LARGA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Twenty-four-hour format, e.g. 07:05.
 */
private val F_HORA = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Day and month only, used under each leg's time in the itinerary.
 */
private val F_DIA_CORTO = DateTimeFormatter.ofPattern("dd/MM")

// Lanza la búsqueda con el texto actual del campo si tiene al menos 3
// caracteres y no hay otra búsqueda en curso.
private fun buscarSiValido(
    scope: CoroutineScope,
    textoBusqueda: MutableState<String>,
    buscando: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    contexto: Context,
    hallazgo: MutableState<BuscarVuelo.Hallazgo?>,
    fecha: MutableState<LocalDate?>,
    origen: MutableState<Aeropuerto?>,
    destino: MutableState<Aeropuerto?>,
    horaSalida: MutableState<LocalTime?>,
    horaLlegada: MutableState<LocalTime?>
) {
    // The state objects themselves, not their values, are passed on, so BusquedaDeVuelo gets the
    // live form states instead of snapshots taken at click time.
    val numero = textoBusqueda.value
    // Repeats the button's enabled rule so a second call cannot start an overlapping search.
    if (numero.length < 3 || buscando.value) return
    // Set synchronously before the coroutine starts, so a second tap in the same frame already
    // fails the check above.
    buscando.value = true
    mensaje.value = null
    scope.launch {
        BusquedaDeVuelo(numero, contexto, buscando, hallazgo, mensaje, fecha, origen, destino, horaSalida, horaLlegada).buscar()
    }
}

// Convierte cada tramo del itinerario en un Vuelo. Solo acepta si todos los
// tramos se pueden armar; si falta alguno, muestra el aviso en su lugar.
private fun procesarTramos(
    tramosEnHora: List<BuscarVuelo.TramoEnHora>,
    alAceptar: (List<Vuelo>) -> Unit,
    contexto: Context,
    hallazgo: BuscarVuelo.Hallazgo,
    asiento: MutableState<String>,
    mensaje: MutableState<String?>
) {
    // mapNotNull drops every leg that Vuelo.desde does not return as Ok. Each leg uses its own
    // departure date and times, the finding's flight number and the one seat from the form.
    val armados = tramosEnHora.mapNotNull { en ->
        val origen = en.tramo.desde
        val destino = en.tramo.hasta
        // Only the departure date is passed, as in the form; the arrival date of each leg is left
        // to Vuelo.desde.
        val f = en.sale.toLocalDate()
        val hs = en.sale.toLocalTime()
        val hl = en.llega.toLocalTime()
        // A blank seat such as "  " becomes null.
        val asientoLimpio = asiento.value.trim().ifBlank { null }
        (Vuelo.desde(origen, destino, f, hs, hl, hallazgo.numero, asientoLimpio) as? Vuelo.Resultado.Ok)?.vuelo
    }
    // All-or-nothing: with 3 legs and 1 rejected, armados has 2 of 3, so nothing is saved and the
    // message is shown. An empty list also shows the message.
    if (armados.size == tramosEnHora.size && armados.isNotEmpty()) {
        alAceptar(armados)
    } else {
        // getString goes through the Context because this function is not composable.
        mensaje.value = contexto.getString(R.string.pv_itin_no_pude)
    }
}

// Aplica al formulario el tramo elegido: origen, destino, horas y (si ya hay
// fecha) el día.
private fun seleccionarTramo(
    hallazgo: BuscarVuelo.Hallazgo,
    tramosEnHora: List<BuscarVuelo.TramoEnHora>,
    origen: MutableState<Aeropuerto?>,
    destino: MutableState<Aeropuerto?>,
    horaSale: MutableState<LocalTime?>,
    horaLlega: MutableState<LocalTime?>,
    fecha: MutableState<LocalDate?>,
    i: Int
) {
    // i is the position in the list Itinerario draws from the timed legs; the same index is used
    // for the finding's tramos here and for tramosEnHora below.
    val tr = hallazgo.tramos[i]
    // The airports are set even when the leg has no timing, so a tap can fill the route alone.
    origen.value = tr.desde
    destino.value = tr.hasta
    // horas y fecha solo si hay horario para ese tramo
    tramosEnHora.getOrNull(i)?.let { en ->
        horaSale.value = en.sale.toLocalTime()
        horaLlega.value = en.llega.toLocalTime()
        // Uses the leg's own departure date, so a later leg that leaves after midnight gets the
        // next day. An empty date stays empty, with only the times filled in.
        if (fecha.value != null) fecha.value = en.sale.toLocalDate()
    }
}

// Selector de hora (Material, 24 h); al cancelar devuelve la hora actual.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogoHora(p: Paleta, titulo: String, actual: LocalTime?, alElegir: (LocalTime?) -> Unit) {
    // Opens at the current value, or at 12:00 when there is none, in 24-hour mode.
    val estado = rememberTimePickerState(initialHour = actual?.hour ?: 12, initialMinute = actual?.minute ?: 0, is24Hour = true)
    // Tapping outside and Cancelar both return actual, which may be null, so closing without
    // confirming changes nothing.
    AlertDialog(
        onDismissRequest = { alElegir(actual) },
        confirmButton = { TextButton(onClick = { alElegir(LocalTime.of(estado.hour, estado.minute)) }) { Text("Aceptar") } },
        dismissButton = { TextButton(onClick = { alElegir(actual) }) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = { TimePicker(state = estado) }
    )
}

// Draws a tappable selector card with an uppercase caption and a main label.
@Composable
private fun Selector(paleta: Paleta, titulo: String, detalle: String?,
                     textoVacio: String, onClick: () -> Unit) {
    // A null detalle means "no value yet": the prompt is then drawn smaller, at normal weight, and
    // in the secondary colour.
    Column {
        Text(titulo.uppercase(), color = paleta.texto2, fontSize = 10.sp,
             fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
        Spacer(Modifier.height(5.dp))
        // clickable comes before padding, so the whole card, padding included, takes the tap.
        Box(Modifier.fillMaxWidth().background(paleta.superficie, RoundedCornerShape(10.dp))
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 15.dp)) {
            Text(detalle ?: textoVacio, color = if (detalle != null) paleta.texto else paleta.texto2,
                 fontSize = if (detalle != null) 16.sp else 13.5.sp,
                 fontWeight = if (detalle != null) FontWeight.Medium else FontWeight.Normal)
        }
    }
}

// Airport search field: keeps the typed text and whether the user is typing, shows the
// chosen airport with a "change" action, or shows the search field with its matches.
@Composable
private fun BuscadorAeropuerto(
    paleta: Paleta,
    etiqueta: String,
    seleccion: Aeropuerto?,
    alElegir: (Aeropuerto) -> Unit
) {
    // The typed text and the typing flag are local and not keyed on seleccion; a new selection
    // from outside does not reset them.
    var texto by remember { mutableStateOf("") }
    var escribiendo by remember { mutableStateOf(false) }
    // Searching starts at 2 characters, and candidates are recomputed only when texto changes.
    val candidatos = remember(texto) { if (texto.length >= 2) Aeropuertos.buscar(texto) else emptyList() }

    Column {
        Text(etiqueta.uppercase(), color = paleta.texto2, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
        Spacer(Modifier.height(5.dp))
        // The chosen airport shows as a card only while the user is not typing. Tapping it empties
        // the text and switches to the search field; with no selection the field is always shown.
        if (seleccion != null && !escribiendo) {
            Row(Modifier.fillMaxWidth().background(paleta.superficie, RoundedCornerShape(10.dp))
                .clickable { escribiendo = true; texto = "" }.padding(13.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text(seleccion.iata, color = paleta.acento, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
                    Text(seleccion.nombre, color = paleta.texto, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(seleccion.ciudad ?: seleccion.pais, color = paleta.texto2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(stringResource(R.string.pv_cambiar), color = paleta.acento, fontSize = 12.sp, maxLines = 1)
            }
        } else {
            // Typing sets escribiendo, so the field stays up even if a selection already exists.
            OutlinedTextField(
                value = texto, onValueChange = { texto = it; escribiendo = true },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.pv_ejemplo_busqueda), color = paleta.texto2, fontSize = 14.sp) },
                singleLine = true,
                colors = coloresCampo(paleta),
            )
            candidatos.forEach { aero ->
                Row(Modifier.fillMaxWidth().clickable {
                    // Picking hands the airport to the caller, then returns to card mode with an
                    // empty text, so the next "change" starts a clean search.
                    alElegir(aero); escribiendo = false; texto = ""
                }.padding(horizontal = 4.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(aero.iata, color = paleta.acento, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.width(44.dp))
                    Column(Modifier) {
                        Text(aero.nombre, color = paleta.texto, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A missing city becomes an empty string in the city-country line.
                        Text(stringResource(R.string.pv_ciudad_pais, aero.ciudad ?: "", aero.pais), color = paleta.texto2, fontSize = 11.sp)
                    }
                }
            }
            // The "not found" note appears only once texto is long enough to search at all.
            if (texto.length >= 2 && candidatos.isEmpty()) {
                Text(stringResource(R.string.pv_no_encuentro),
                    color = paleta.texto2, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}

// --------------------------------------------------------------------------------------------
//  Pequeños ladrillos reutilizables
// --------------------------------------------------------------------------------------------

/** Encabezado de la línea de tiempo (punta de ruta): aeropuerto, ciudad, etiqueta y hora. */
@Composable
private fun Punta(paleta: Paleta, apt: Aeropuerto, cuando: ZonedDateTime, etiqueta: String) {
    // Draws one end of a leg as two lines: code, city and labelled time, then the day below.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Falls back to the ICAO code when the IATA code is blank.
        Text(apt.iata.ifBlank { apt.icao }, color = paleta.texto,
            fontWeight = FontWeight.SemiBold, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.width(10.dp))
        Text(apt.ciudad ?: apt.pais, color = paleta.texto2, fontSize = 12.sp,
            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(8.dp))
        Text("$etiqueta ${cuando.format(F_HORA)}", color = paleta.texto,
            fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    }
    // The five leading spaces, in the monospace font, indent the day and month under the airport
    // code.
    Text(
        "     " + cuando.format(F_DIA_CORTO),
        color = paleta.texto2, fontSize = 11.sp, fontFamily = FontFamily.Monospace
    )
}

/** Formatea una duración en español. */
private fun duracion(d: Duration): String {
    // Under an hour gives minutes only, e.g. 45 gives "45 min". From an hour on, it gives hours
    // plus zero-padded minutes, e.g. 125 gives "2 h 05".
    val m = d.toMinutes()
    return if (m < 60) "$m min" else "${m / 60} h ${(m % 60).toString().padStart(2, '0')}"
}

/** Campo de texto de una línea con su etiqueta en mayúsculas encima. */
@Composable
private fun CampoTexto(
    paleta: Paleta,
    etiqueta: String,
    valor: String,
    ejemplo: String,
    onValueChange: (String) -> Unit,
) {
    // Keeps no state of its own: the caller owns valor and decides in onValueChange what to store,
    // as the number and seat fields do by uppercasing.
    Column {
        Text(
            etiqueta.uppercase(),
            color = paleta.texto2,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
        )
        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            value = valor,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(ejemplo, color = paleta.texto2, fontSize = 14.sp) },
            colors = coloresCampo(paleta),
        )
    }
}

/** Una línea de dato con etiqueta tenue y su valor. */
@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String) {
    // The trailing space in the label separates it from the value on the same row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("$etiqueta ", color = paleta.texto2, fontSize = 13.sp)
        Text(valor, color = paleta.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Shared by both kinds of text field on this screen; colours not set here keep the Material
 * defaults. It is composable because OutlinedTextFieldDefaults.colors is.
 */
@Composable
private fun coloresCampo(paleta: Paleta): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = paleta.texto,
    unfocusedTextColor = paleta.texto,
    cursorColor = paleta.acento,
    focusedBorderColor = paleta.acento,
    unfocusedBorderColor = paleta.borde,
    errorBorderColor = paleta.alerta,
)

/**
 * Draws a flight-number finding as a card. With no timed legs it shows only the airport chain.
 * Otherwise each leg gets departure and arrival rows, its flight time, a load action or a loaded
 * mark, and the ground time after it, followed by the final destination. When the finding has more
 * than one leg, a button loads the whole trip.
 */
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
        Text(
            stringResource(R.string.pv_itin_titulo, hallazgo.numero).uppercase(),
            color = paleta.texto2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))

        if (horas.isEmpty()) {
            // Sin horas: solo el recorrido.
            val ruta = hallazgo.tramos.joinToString(" → ") { it.desde.iata } +
                " → " + hallazgo.destinoFinal.iata
            // Each leg's origin, then the final destination: legs EZE→GRU and GRU→LIS with final
            // LIS give "EZE → GRU → LIS".
            Text(ruta, color = paleta.texto, fontSize = 17.sp, fontFamily = FontFamily.Monospace)
        } else {
            // A leg counts as loaded when the form's origin and destination match its ICAO codes,
            // whether they came from this card or were picked by hand.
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
                // Arrow line with the leg's flight time, formatted by duracion.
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
                    Text(
                        stringResource(R.string.pv_itin_cargado),
                        color = paleta.acento, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // Passes the leg's index, which seleccionarTramo uses on both the finding's
                    // legs and the timed list.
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
                    // Names the airport where the wait happens and formats the wait with duracion,
                    // e.g. 95 minutes gives "1 h 35".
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
            Text(
                stringResource(
                    R.string.pv_itin_final, hallazgo.destinoFinal.iata,
                    hallazgo.destinoFinal.ciudad ?: hallazgo.destinoFinal.pais,
                ),
                color = paleta.texto, fontSize = 13.sp, lineHeight = 19.sp,
            )
            // Con varios tramos se puede cargar todo el vuelo de una vez.
            if (hallazgo.tramos.size > 1) {
                // This is gated on the finding's leg count, not on the number of timed legs.
                Spacer(Modifier.height(12.dp))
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
        // Footnote with the finding's record count and its source, as they come from BuscarVuelo.
        Text(
            stringResource(R.string.pv_itin_tipico, hallazgo.registros, hallazgo.fuente),
            color = paleta.texto2, fontSize = 11.5.sp, lineHeight = 17.sp,
        )
    }
}
