package com.talsafen

import android.content.Context
import androidx.compose.runtime.MutableState

/** Trae el tiempo de acá. */
fun cargarClimaDeAca(pos: Posicion, clima: MutableState<ClimaAqui?>) {
    // The value changes only on success, so a failed fetch leaves the previous weather showing.
    ClimaLocal.pedir(pos.lat, pos.lon)?.let { clima.value = it }
}

/** Baja el paquete del tiempo para el vuelo. */
fun cargarPaquete(contexto: Context, v: Vuelo, estado: MutableState<Clima.Paquete?>) {
    // If the download fails, the previous package is kept.
    Clima.bajar(contexto, v)?.let { estado.value = it }
}
