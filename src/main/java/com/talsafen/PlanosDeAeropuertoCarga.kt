/*
 * Downloads an airport's map off the main thread and publishes it through shared Compose state.
 * bajar does nothing unless the bajando flag is set. Otherwise it stores the result, clears the
 * flag and increments intento, so each finished download counts as one attempt.
 */
package com.talsafen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** La carga del plano de un aeropuerto; cada bajada cuenta un intento más. */
internal class PlanosDeAeropuertoCarga(
    private val contexto: Context,
    private val aeropuerto: Aeropuerto,
    bajandoState: MutableState<Boolean>,
    resultadoState: MutableState<ResultadoPlano?>,
    intentoState: MutableIntState,
) {
    private var bajando by bajandoState
    private var resultado by resultadoState
    private var intento by intentoState

    suspend fun bajar() {
        if (!bajando) return
        // Planos.bajar runs on Dispatchers.IO, and the result is assigned only after it returns.
        resultado = withContext(Dispatchers.IO) {
            Planos.bajar(contexto, aeropuerto, false)
        }
        bajando = false
        intento += 1
    }
}
