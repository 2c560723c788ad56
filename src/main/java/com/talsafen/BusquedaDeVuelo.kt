/*
 * Looks up a flight by its number and writes what it finds into Compose state holders supplied by
 * the caller. Each private field is delegated to one of those MutableState objects, so every
 * assignment in buscar updates shared state and recomposes whatever reads it. buscar either posts
 * a not-found notice or fills origin and destination from the first leg, the times from the first
 * operation on the chosen date, and a found notice.
 */
package com.talsafen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.LocalTime

/** La búsqueda de un vuelo por su número: rellena origen, destino y horas. */
internal class BusquedaDeVuelo(
    private val numero: String,
    private val ctx: Context,
    buscandoState: MutableState<Boolean>,
    hallazgoState: MutableState<BuscarVuelo.Hallazgo?>,
    avisoBusquedaState: MutableState<String?>,
    fechaState: MutableState<LocalDate?>,
    origenState: MutableState<Aeropuerto?>,
    destinoState: MutableState<Aeropuerto?>,
    horaSalidaState: MutableState<LocalTime?>,
    horaLlegadaState: MutableState<LocalTime?>,
) {
    private var buscando by buscandoState
    private var hallazgo by hallazgoState
    private var avisoBusqueda by avisoBusquedaState
    private var fecha by fechaState
    private var origen by origenState
    private var destino by destinoState
    private var horaSalida by horaSalidaState
    private var horaLlegada by horaLlegadaState

    suspend fun buscar() {
        val h = BuscarVuelo.de(numero)
        // The searching flag is cleared before the result is checked, so it drops on the not-found
        // path as well as the found one.
        buscando = false
        hallazgo = h
        if (h == null) {
            avisoBusqueda = ctx.getString(R.string.pv_no_esta)
            return
        }
        // With no date chosen, today is used; an empty date field searches the flight as operated
        // today.
        val d = fecha ?: LocalDate.now()
        val enFecha = BuscarVuelo.enHora(h, d)
        // el primer tramo da los extremos del vuelo
        val primerTramo = h.tramos.first()
        origen = primerTramo.desde
        destino = primerTramo.hasta
        // If nothing operates on that date, the earlier departure and arrival times stay as they
        // were.
        enFecha.firstOrNull()?.let { op ->
            horaSalida = op.sale.toLocalTime()
            horaLlegada = op.llega.toLocalTime()
        }
        val aviso = buildString {
            append(ctx.getString(R.string.pv_hallado, h.fuente, h.registros))
            // sin hora UTC, se avisa de que la hora de salida es local
            if (primerTramo.saleUtc == null && primerTramo.saleLocal != null) {
                append("  ")
                append(ctx.getString(R.string.pv_hora_local, primerTramo.saleLocal))
            }
        }
        avisoBusqueda = aviso
    }
}
