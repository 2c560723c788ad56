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

@Composable
fun PantallaVuelo(
    p: Paleta,
    vuelo: Vuelo?,                          // null = es un vuelo nuevo; si viene, estás editando ese
    alGuardar: (Vuelo) -> Unit,
    alGuardarViaje: (List<Vuelo>) -> Unit,  // si el vuelo salió de una búsqueda con escalas, las guardamos todas de una vez
    alCancelar: () -> Unit,
) {
    // Estado del formulario. Si estás editando, empezamos con los datos que ya tenías.
    var origen by remember { mutableStateOf<Aeropuerto?>(vuelo?.origen) }
    var destino by remember { mutableStateOf<Aeropuerto?>(vuelo?.destino) }
    // In edit mode the date comes from the departure. For the arrival only the time is kept, and
    // no arrival date is passed to `Vuelo.desde`.
    var fecha by remember { mutableStateOf<LocalDate?>(vuelo?.salida?.toLocalDate()) }
    var horaSalida by remember { mutableStateOf<LocalTime?>(vuelo?.salida?.toLocalTime()) }
    var horaLlegada by remember { mutableStateOf<LocalTime?>(vuelo?.llegada?.toLocalTime()) }
    var numero by remember { mutableStateOf(vuelo?.numero ?: "") }
    var asiento by remember { mutableStateOf(vuelo?.asiento ?: "") }
    var verDetalles by remember { mutableStateOf(false) }
    // Qué selector de fecha u hora está abierto.
    var eligiendoFecha by remember { mutableStateOf(false) }
    var eligiendoSalida by remember { mutableStateOf(false) }
    var eligiendoLlegada by remember { mutableStateOf(false) }
    var buscando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var hallazgo by remember { mutableStateOf<BuscarVuelo.Hallazgo?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // El resultado del cálculo. `remember` con las claves lo recalcula solo cuando cambia algo del
    // formulario; si no, devuelve la versión guardada.
    val resultado = remember(
        origen, destino, fecha, horaSalida, horaLlegada, numero, asiento,
    ) {
        // Local copies are needed because delegated `by` properties cannot be smart cast to
        // non-null after the check.
        val o = origen; val d = destino; val f = fecha; val s = horaSalida; val l = horaLlegada
        if (o == null || d == null || f == null || s == null || l == null) null
        else Vuelo.desde(
            origen = o, destino = d, fecha = f, horaSalida = s, horaLlegada = l,
            numero = numero.trim().ifBlank { null },
            asiento = asiento.trim().ifBlank { null },
        )
    }
    // Non-null only for an `Ok` result. The save button depends on it.
    val vueloResultado = (resultado as? Vuelo.Resultado.Ok)?.vuelo

    // Anotamos en el registro cada vez que el resultado del cálculo cambia (solo cuando cambia,
    // no en cada recomposición).
    LaunchedEffect(resultado) {
        when (resultado) {
            is Vuelo.Resultado.Problema ->
                Registro.anotar("carga", "RECHAZADO: ${resultado.motivo}")
            is Vuelo.Resultado.Ok -> {
                val v = resultado.vuelo
                Registro.anotar("carga", "OK ${v.origen.iata}→${v.destino.iata} " +
                    "${v.salida.toLocalDate()} ${v.salida.toLocalTime()} → " +
                    "${v.llegada.toLocalDate()} ${v.llegada.toLocalTime()} · " +
                    "${v.duracion.toHours()}h${v.duracion.toMinutes() % 60} · " +
                    "${v.distanciaKm.roundToInt()} km · husos ${v.husos}")
            }
            null -> {}
        }
    }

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
                CampoTexto(p, stringResource(R.string.pv_vuelo_opcional), numero, "EK248", { s ->
                    numero = s.uppercase()
                    error = null
                })
            }
            Button(
                onClick = {
                    buscando = true; error = null; hallazgo = null
                    val fechaBuscada = fecha ?: LocalDate.now()
                    scope.launch {
                        BuscarVuelo.buscar(context, numero, fechaBuscada).fold(
                            ok = { encontrado ->
                                hallazgo = encontrado
                                // De ahí salen el origen, el destino, la fecha y las horas si faltaban.
                                encontrado.tramos.firstOrNull()?.let { primero ->
                                    if (origen == null) origen = primero.origen
                                    if (destino == null) destino = encontrado.tramos.last().destino
                                    if (fecha == null) fecha = primero.salida.toLocalDate()
                                    if (horaSalida == null) horaSalida = primero.salida.toLocalTime()
                                    if (horaLlegada == null) horaLlegada = encontrado.tramos.last().llegada.toLocalTime()
                                }
                            },
                            err = { error = it },
                        )
                        // Reset after either branch of `fold`, so the button is enabled again
                        // whether the search found something or not.
                        buscando = false
                    }
                },
                enabled = numero.length >= 3 && !buscando,
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.acento, contentColor = androidx.compose.ui.graphics.Color(0xFF0A2647))
            ) { Text(stringResource(if (buscando) R.string.pv_buscando else R.string.pv_buscar), fontWeight = FontWeight.SemiBold) }
        }

        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = p.texto2, fontSize = 12.5.sp, lineHeight = 18.sp)
        }

        hallazgo?.let { h ->
            val enHora = remember(h, fecha) { BuscarVuelo.enHora(h, fecha ?: LocalDate.now()) }
            Spacer(Modifier.height(14.dp))
            Itinerario(
                p, h, enHora, origen, destino,
                alElegir = { alGuardarViaje(enHora) },
                alElegirTramo = { i ->
                    val tramo = enHora[i]
                    origen = tramo.origen
                    destino = tramo.destino
                    fecha = tramo.salida.toLocalDate()
                    horaSalida = tramo.salida.toLocalTime()
                    horaLlegada = tramo.llegada.toLocalTime()
                },
            )
        }
        Spacer(Modifier.height(18.dp))

        // === RUTA ===
        BuscadorAeropuerto(p, stringResource(R.string.pv_desde), origen) { origen = it }
        Spacer(Modifier.height(12.dp))
        BuscadorAeropuerto(p, stringResource(R.string.pv_hasta), destino) { destino = it }
        Spacer(Modifier.height(16.dp))

        // === FECHA Y HORAS ===
        Selector(p, stringResource(R.string.pv_fecha_salida), fecha?.format(F_FECHA_LARGA), stringResource(R.string.pv_toca_fecha)) { eligiendoFecha = true }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { Selector(p, stringResource(R.string.pv_sale_a_las), horaSalida?.format(F_HORA), stringResource(R.string.pv_toca)) { eligiendoSalida = true } }
            Box(Modifier.weight(1f)) { Selector(p, stringResource(R.string.pv_llega_a_las), horaLlegada?.format(F_HORA), stringResource(R.string.pv_toca)) { eligiendoLlegada = true } }
        }
        Spacer(Modifier.height(10.dp))

        // === OPCIONALES ===
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { CampoTexto(p, stringResource(R.string.pv_asiento_opcional), asiento, "27A") { asiento = it.uppercase() } }
            // The empty box keeps the seat field at half width.
            Box(Modifier.weight(1f)) {}
        }
        Spacer(Modifier.height(18.dp))

        // === RESULTADO: el mundo habla (lenguaje de usuario) ===
        when {
            // Faltan datos: Mostramos cuáles, en español plano, en vez de un error genérico.
            resultado == null -> {
                val faltantes = buildList {
                    if (origen == null) add(stringResource(R.string.pv_falta_origen))
                    if (destino == null) add(stringResource(R.string.pv_falta_destino))
                    if (fecha == null) add(stringResource(R.string.pv_falta_fecha))
                    if (horaSalida == null) add(stringResource(R.string.pv_falta_salida))
                    if (horaLlegada == null) add(stringResource(R.string.pv_falta_llegada))
                }
                // One missing item is shown alone. Several are joined as "a, b" plus the last one
                // through `pv_y`. A null result means at least one of the five fields is null, so
                // this list is never empty and `last()` cannot fail.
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
                Column(
                    Modifier.fillMaxWidth().background(
                        Color(0x22FF5A5A), RoundedCornerShape(12.dp)).padding(14.dp)
                ) {
                    Text(stringResource(R.string.pv_no_cierra),
                        color = p.alerta, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(5.dp))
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
                    // Falls back to the country when the airport has no city.
                    Text(stringResource(R.string.pv_ciudades,
                        v.origen.ciudad ?: v.origen.pais, v.destino.ciudad ?: v.destino.pais),
                        color = p.texto2, fontSize = 12.5.sp)
                    Spacer(Modifier.height(14.dp))
                    Dato(p, stringResource(R.string.pv_dura),
                        stringResource(R.string.pv_duracion,
                            v.duracion.toHours().toInt(), (v.duracion.toMinutes() % 60).toInt()))
                    Dato(p, stringResource(R.string.pv_llegas),
                        stringResource(R.string.pv_llegas_valor,
                            v.llegada.toLocalDate().format(F_FECHA_LARGA),
                            v.llegada.toLocalTime().format(F_HORA),
                            v.destino.ciudad ?: v.destino.iata))
                    // A zero difference hides the row. Positive values use the "ahead" text and
                    // negative values the "behind" text, always shown as a positive count via
                    // `abs`.
                    if (v.husos != 0) {
                        Dato(p, stringResource(R.string.pv_el_reloj),
                            stringResource(if (v.husos > 0) R.string.pv_adelantas else R.string.pv_atrasas,
                                abs(v.husos)))
                    }
                    // Hidden when no window side can be given.
                    v.ladoVentanilla?.let { lado ->
                        Dato(p, stringResource(R.string.pv_tu_ventanilla),
                            stringResource(if (lado == Vuelo.Lado.IZQUIERDA) R.string.pv_izquierda else R.string.pv_derecha))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(stringResource(if (verDetalles) R.string.pv_ocultar else R.string.pv_ver),
                        modifier = Modifier.clickable { verDetalles = !verDetalles },
                        color = p.acento, fontSize = 12.5.sp)
                    if (verDetalles) {
                        Spacer(Modifier.height(10.dp))
                        Dato(p, stringResource(R.string.pv_distancia),
                            stringResource(R.string.pv_distancia_valor, v.distanciaKm.roundToInt()))
                        Dato(p, stringResource(R.string.pv_velocidad),
                            stringResource(R.string.pv_velocidad_valor, v.velocidadMediaKmH.roundToInt()))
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
            Button(
                onClick = { vueloResultado?.let(alGuardar) },
                modifier = Modifier.weight(1f),
                enabled = vueloResultado != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = p.acento, contentColor = androidx.compose.ui.graphics.Color(0xFF0A2647)),
            ) { Text(stringResource(R.string.pv_guardar), fontWeight = FontWeight.SemiBold) }
        }
        Spacer(Modifier.height(24.dp))
    }

    // === DIÁLOGOS ===
    if (eligiendoFecha) {
        // The date picker works in UTC milliseconds, so the date is turned into midnight UTC here
        // and read back in UTC on confirm. Using the device zone on either side would shift the
        // chosen day by one for zones west of UTC.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = fecha?.atStartOfDay(java.time.ZoneOffset.UTC)
                ?.toInstant()?.toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { eligiendoFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Converted back with the same UTC offset used for the initial value, so
                        // the same calendar day is always returned.
                        fecha = java.time.Instant.ofEpochMilli(it)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        Registro.anotar("carga", "fecha elegida: $fecha")
                    }
                    eligiendoFecha = false
                }) { Text(stringResource(R.string.pv_aceptar)) }
            },
            dismissButton = { TextButton(onClick = { eligiendoFecha = false }) { Text(stringResource(R.string.cancelar)) } },
        ) { DatePicker(state = state) }
    }
    // Diálogos de hora de salida y de llegada.
    if (eligiendoSalida)
        // The dialog closes right after a time is chosen. Each choice is written to the log.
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
private val F_HORA = DateTimeFormatter.ofPattern("HH:mm")
private val F_DIA_CORTO = DateTimeFormatter.ofPattern("dd/MM")
