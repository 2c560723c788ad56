/*
 * Drives the trip and flight-edit screens through a small host built in the test. Compose state
 * holds the legs, the index being edited and which screen is showing. Every save updates that
 * state, writes the list to Guardado and returns to the trip screen. The test adds MAD→JFK through
 * the search, date and time pickers, changes the seat, checks what Guardado recovers, then deletes
 * the leg through the confirmation dialog.
 */
package com.talsafen

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Viaje: un tramo se agrega a mano, se edita y se borra (PantallaViaje, PantallaVuelo), y tras
 *  un reinicio Guardado lo devuelve. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1400dp")
class TramosTest {
    @get:Rule val regla = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shorthand for getString with format arguments.
     */
    private fun t(id: Int, vararg a: Any) = app.getString(id, *a)

    @Test
    fun agregarEditarYBorrarUnTramo() {
        aeropuertosDePrueba(app)
        // Saved state is cleared first, so recuperar sees only the trip made here.
        Guardado.borrar(app)
        var tramos by mutableStateOf(emptyList<Vuelo>())
        var editando by mutableStateOf<Int?>(null)
        var enEdicion by mutableStateOf(false)
        // State is updated, persisted, and edit mode left, in that order, so Guardado matches what
        // PantallaViaje shows after each save.
        fun guardar(nueva: List<Vuelo>) { tramos = nueva; Guardado.guardar(app, nueva); enEdicion = false }
        regla.setContent {
            if (enEdicion) PantallaVuelo(NOCHE, editando?.let { tramos[it] },
                alGuardar = { v -> guardar(tramos.toMutableList().apply { editando?.let { set(it, v) } ?: add(v) }) },
                alGuardarViaje = {}, alCancelar = {})
            else PantallaViaje(NOCHE, tramos, System.currentTimeMillis(),
                alAgregar = { editando = null; enEdicion = true },
                alEditar = { editando = it; enEdicion = true },
                alBorrar = { i -> guardar(tramos.filterIndexed { j, _ -> j != i }) }, alVolver = {})
        }

        regla.onNodeWithText(t(R.string.vj_agregar)).performClick()
        for ((codigo, nombre) in listOf("MAD" to "Madrid-Barajas", "JFK" to "John F. Kennedy")) {
            regla.onAllNodesWithText(t(R.string.pv_ejemplo_busqueda))[0].performTextInput(codigo)
            regla.onNodeWithText(nombre).performClick()
        }
        regla.onNodeWithText(t(R.string.pv_toca_fecha)).performClick()
        // Picks the 15th in the date picker by a piece of its label.
        regla.onNodeWithText(" 15, ", substring = true).performClick()
        regla.onNodeWithText(t(R.string.pv_listo)).performClick()
        regla.onAllNodesWithText(t(R.string.pv_toca))[0].performClick()
        regla.onNodeWithText("Aceptar").performClick()   // sale a las 12:00 de Madrid
        regla.onAllNodesWithText(t(R.string.pv_toca))[0].performClick()
        // In the clock picker, 14 is chosen by its accessibility label.
        regla.onNodeWithContentDescription("14 hours").performClick()
        regla.onNodeWithText("Aceptar").performClick()   // llega a las 14:00 de Nueva York
        regla.onNodeWithText(t(R.string.pv_guardar)).performClick()
        regla.onNodeWithText(t(R.string.vj_ruta, "MAD", "JFK")).assertExists()
        // Madrid is six hours ahead of New York, so leaving at 12:00 local and arriving at 14:00
        // local is 8 h, or 480 minutes.
        assertEquals(480L, tramos.single().duracion.toMinutes())

        regla.onNodeWithText(t(R.string.editar)).performClick()
        // The seat field is found by its text 27A, and typing there makes the seat 3C.
        regla.onNodeWithText("27A").performTextInput("3C")
        regla.onNodeWithText(t(R.string.pv_guardar)).performClick()
        // The string is formatted with 8 h, 0 min and the seat.
        regla.onNodeWithText(t(R.string.vj_asiento, 8, 0, "3C")).assertExists()
        // Tras un reinicio el viaje vuelve de Guardado.
        val recuperado = Guardado.recuperar(app).tramos.single()
        assertEquals(listOf("MAD", "JFK", "3C"), listOf(recuperado.origen.iata, recuperado.destino.iata, recuperado.asiento))
        // The values are compared as instants, so only the moment must match, not the zone form.
        assertEquals(tramos.single().salida.toInstant(), recuperado.salida.toInstant())

        regla.onNodeWithText(t(R.string.borrar)).performClick()
        // While the dialog is open, two nodes read borrar; the one inside the dialog is the
        // confirmation.
        regla.onNode(hasText(t(R.string.borrar)) and hasAnyAncestor(isDialog())).performClick()
        regla.onNodeWithText(t(R.string.vj_vacio)).assertExists()
        assertEquals(emptyList<Vuelo>(), Guardado.recuperar(app).tramos)
    }
}
