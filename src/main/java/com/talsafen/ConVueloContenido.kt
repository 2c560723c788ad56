/*
 * Lays out the flight card's data rows inside a caller's Column, each one drawn by Dato with the
 * palette p. The enTierra flag relabels the first row as distance to the origin rather than
 * distance flown, and hides the progress row. The remaining-distance, ground-speed and altitude
 * rows appear in both cases. Distances are rounded to whole kilometres and grouped by
 * Unidades.miles.
 */
package com.talsafen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlin.math.roundToInt

/** El contenido de la ficha con vuelo: recorrido, falta, avance, velocidad y altura. */
internal class ConVueloContenido(
    private val p: Paleta,
    private val enTierra: Boolean,
    private val vuelo: Vuelo,
    private val hechoKm: Double,
    private val faltaKm: Double,
    private val avance: Double,
    private val pos: Posicion,
) {
    @Composable
    fun ColumnScope.Bloque() {
        // On the ground, the same hechoKm value is shown as the distance to the origin airport.
        if (enTierra) {
            Dato(
                p,
                stringResource(R.string.pd_distancia_a, vuelo.origen.iata),
                stringResource(R.string.pd_km, Unidades.miles(hechoKm.roundToInt())),
                stringResource(R.string.pd_distancia_a_pie),
            )
        } else {
            Dato(
                p,
                stringResource(R.string.pd_recorrido),
                stringResource(R.string.pd_km, Unidades.miles(hechoKm.roundToInt())),
                stringResource(R.string.pd_recorrido_pie, vuelo.origen.iata),
            )
        }
        Dato(
            p,
            stringResource(R.string.pd_falta),
            stringResource(R.string.pd_km, Unidades.miles(faltaKm.roundToInt())),
            stringResource(R.string.pd_falta_pie, vuelo.destino.iata),
        )
        // avance is a fraction, so 0.375 becomes (37.5).roundToInt() = 38 percent.
        if (!enTierra) {
            Dato(
                p,
                stringResource(R.string.pd_avance),
                stringResource(R.string.pd_porcentaje, (avance * 100).roundToInt()),
                stringResource(R.string.pd_avance_pie),
            )
        }
        // Speed and its unit label both come from Unidades, and unlike altitude there is no
        // missing-value case here.
        Dato(
            p,
            stringResource(R.string.pd_velocidad_suelo),
            "${Unidades.velocidad(pos.velKmH)} ${Unidades.rotuloVelocidad}",
        )
        Dato(
            p,
            stringResource(R.string.pd_altura),
            // lleva miles, como recorrido y falta
            Unidades.altura(pos.alturaM)
                ?.let { "${Unidades.miles(it)} ${Unidades.rotuloAltura}" }
                // sin altura se muestra «sin dato»
                ?: stringResource(R.string.sin_dato),
        )
    }

}
