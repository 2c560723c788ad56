/*
 * Exercises the diagnostic screen and recording together. A line written through Registro must
 * appear on PantallaRegistro. The start button turns Grabador on, and three positions are
 * recorded, one of them a repeated moment. The stop button writes one CSV, and its name and point
 * count must come back as a log line on the same screen.
 */
package com.talsafen

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** El registro de diagnóstico y una grabación empezada y parada (PantallaRegistro, Grabador). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp")
class RegistroTest {
    @get:Rule val regla = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun elRegistroYUnaGrabacionEmpezadaYParada() {
        Registro.iniciar(app)
        Registro.anotar("prueba", "una línea de diagnóstico")
        // Earlier recordings are cleared first, so that listar(...).single() below finds exactly
        // the file from this run.
        Grabador.borrarTodo(app)
        regla.setContent { PantallaRegistro(p = NOCHE, alVolver = {}) }
        regla.onNodeWithText("[prueba] una línea de diagnóstico", substring = true).assertExists()

        regla.onNodeWithText(app.getString(R.string.reg_empezar)).performClick()
        assertTrue(Grabador.grabando)
        // El mismo momento dos veces se anota una sola.
        for (t in listOf(1_000L, 1_000L, 2_000L)) Grabador.anotar(Posicion(40.5, -3.25, 11_000.0, 850.0, 90.0, 5f,
            verticalMs = 0.0, giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = t), null)
        // Advancing the test clock just over a second lets the screen redraw its count. The count
        // reads 2 because the two 1 000 ms positions are kept as one.
        regla.mainClock.advanceTimeBy(1_100)
        regla.onNodeWithText(app.getString(R.string.reg_puntos, 2)).assertExists()

        regla.onNodeWithText(app.getString(R.string.reg_parar)).performClick()
        assertFalse(Grabador.grabando)
        // single() fails if stopping produced no file or more than one.
        val csv = Grabador.listar(app).single()
        regla.onNodeWithText("[grabador] paró: ${csv.name} · 2 puntos", substring = true).assertExists()
        // Coordenadas con punto decimal: la coma separa columnas.
        assertEquals(listOf("40.500000", "-3.250000"), csv.readLines()[3].split(',').subList(2, 4))
    }
}
