package com.talsafen

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun origenDe(s: MutableState<Aeropuerto>): Aeropuerto = s.value
private fun destinoDe(s: MutableState<Aeropuerto>): Aeropuerto = s.value
fun fechaDe(s: MutableState<LocalDate?>): LocalDate? = s.value
private fun horaSaleDe(s: MutableState<LocalTime>): LocalTime = s.value
private fun horaLlegaDe(s: MutableState<LocalTime>): LocalTime = s.value
private fun textoBusquedaDe(s: MutableState<String>): String = s.value
private fun textoFiltroDe(s: MutableState<String>): String = s.value
private fun mostrarSelectorDe(s: MutableState<Boolean>): Boolean = s.value
private fun fijarMostrarSelector(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun mostrarFechaDe(s: MutableState<Boolean>): Boolean = s.value
private fun fijarMostrarFecha(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun mostrarHoraDe(s: MutableState<Boolean>): Boolean = s.value
private fun fijarMostrarHora(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun mostrarLlegaDe(s: MutableState<Boolean>): Boolean = s.value
private fun fijarMostrarLlega(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun buscandoDe(s: MutableState<Boolean>): Boolean = s.value
fun fijarBuscando(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun mensajeDe(s: MutableState<String?>): String? = s.value
private fun hallazgoDe(s: MutableState<BuscarVuelo.Hallazgo?>): BuscarVuelo.Hallazgo? = s.value

// Lanza la búsqueda con el texto actual del campo si tiene al menos 3
// caracteres y no hay otra búsqueda en curso.
private fun buscarSiValido(
    scope: CoroutineScope,
    textoBusqueda: MutableState<String>,
    buscando: MutableState<Boolean>,
    mensaje: MutableState<String?>,
    c: Context,
    mostrarSelector: MutableState<Boolean>,
    recibido: MutableState<Boolean>,
    esDirecto: MutableState<Boolean>,
    huboEscala: MutableState<Boolean>,
    tramos: MutableState<List<Vuelo>?>,
    hallazgoTramos: MutableState<List<BuscarVuelo.TramoEnHora>?>
) {
    // The text is read once and captured, so edits made while the search runs do not change what
    // this search uses.
    val t = textoBusqueda.value
    // Both the too-short case (fewer than 3 characters) and a search already in flight return
    // silently.
    if (t.length < 3 || buscando.value) return
    // The busy flag is set before launching, so a second call arriving before the coroutine starts
    // is rejected by the check above.
    buscando.value = true
    mensaje.value = null
    scope.launch {
        busquedaVuelo(t, c, buscando, mostrarSelector, mensaje, recibido, esDirecto, huboEscala, tramos, hallazgoTramos)
    }
}

// Convierte cada tramo del itinerario en un Vuelo. Solo acepta si todos los
// tramos se pueden armar; si falta alguno, muestra el aviso en su lugar.
private fun procesarTramos(
    relevantes: List<BuscarVuelo.TramoEnHora>,
    alAceptar: (List<Vuelo>) -> Unit,
    c: Context,
    hallazgo: BuscarVuelo.Hallazgo,
    textoFiltro: MutableState<String>,
    mensaje: MutableState<String?>
) {
    val armados = relevantes.mapNotNull { en ->
        val origen = en.tramo.desde
        val destino = en.tramo.hasta
        val f = en.sale.toLocalDate()
        val hs = en.sale.toLocalTime()
        // Only the departure date is passed on; the arrival keeps just its time, even when it
        // lands on a later day.
        val hl = en.llega.toLocalTime()
        // A blank filter such as "  " becomes null.
        val filtro = textoFiltroDe(textoFiltro).trim().ifBlank { null }
        (Vuelo.desde(origen, destino, f, hs, hl, hallazgo.numero, filtro) as? Vuelo.Resultado.Ok)?.vuelo
    }
    // mapNotNull drops tramos that fail to build, so a size mismatch means at least one failed;
    // isNotEmpty keeps an empty list (0 == 0) from being accepted.
    if (armados.size == relevantes.size && armados.isNotEmpty()) {
        alAceptar(armados)
    } else {
        mensaje.value = c.getString(R.string.pv_itin_no_pude)
    }
}

// Aplica al formulario el tramo elegido: origen, destino, horas y (si ya hay
// fecha) el día.
private fun seleccionarTramo(
    hallazgo: BuscarVuelo.Hallazgo,
    relevantes: List<BuscarVuelo.TramoEnHora>,
    origen: MutableState<Aeropuerto>,
    destino: MutableState<Aeropuerto>,
    horaSale: MutableState<LocalTime>,
    horaLlega: MutableState<LocalTime>,
    fecha: MutableState<LocalDate?>,
    i: Int
) {
    // i must be a valid index into hallazgo.tramos, or this throws.
    val tr = hallazgo.tramos[i]
    origen.value = tr.desde
    destino.value = tr.hasta
    // horas y fecha solo si hay horario para ese tramo
    relevantes.getOrNull(i)?.let { en ->
        horaSale.value = en.sale.toLocalTime()
        horaLlega.value = en.llega.toLocalTime()
        // A date that is still null stays null and is not filled in here.
        if (fecha.value != null) fecha.value = en.sale.toLocalDate()
    }
}

// Selector de hora (Material, 24 h); al cancelar devuelve la hora actual.
@Composable
private fun DialogoHora(p: Paleta, titulo: String, actual: LocalTime?, alElegir: (LocalTime?) -> Unit) {
    // Opens at 12:00 when there is no current time.
    val estado = rememberTimePickerState(initialHour = actual?.hour ?: 12, initialMinute = actual?.minute ?: 0, is24Hour = true)
    AlertDialog(
        onDismissRequest = { alElegir(actual) },
        confirmButton = { TextButton(onClick = { alElegir(LocalTime.of(estado.hour, estado.minute)) }) { Text("Aceptar") } },
        dismissButton = { TextButton(onClick = { alElegir(actual) }) { Text("Cancelar") } },
        title = { Text(titulo) },
        text = { TimePicker(state = estado) }
    )
}
