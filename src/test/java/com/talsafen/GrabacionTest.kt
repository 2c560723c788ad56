package com.talsafen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Una grabación empezada y parada (Grabador) y su rastro en el registro de diagnóstico. */
@RunWith(RobolectricTestRunner::class)
class GrabacionTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun unaGrabacionEmpiezaYPara() {
        Registro.iniciar(app)
        Grabador.borrarTodo(app)
        Grabador.empezar(app)
        assertTrue(Grabador.grabando)
        // El mismo momento dos veces se anota una sola.
        for (t in listOf(1_000L, 1_000L, 2_000L)) Grabador.anotar(Posicion(40.5, -3.25, 11_000.0, 850.0, 90.0, 5f,
            verticalMs = 0.0, giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = t), null)
        Grabador.parar()
        assertFalse(Grabador.grabando)
        val csv = Grabador.listar(app).single()
        val filas = csv.readLines().filterNot { it.startsWith("#") || it.startsWith("hora,") }
        assertEquals(listOf("1000", "2000"), filas.map { it.split(',')[1] })
        assertEquals("40.500000,-3.250000", filas.first().split(',').subList(2, 4).joinToString(","))
        assertTrue(Registro.texto().contains("[grabador] paró: ${csv.name} · 2 puntos"))
    }
}
