package com.talsafen

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PantallasTest {
    @get:Rule val regla = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun pos(lat: Double, lon: Double, fase: Fase, t: Long) = Posicion(lat, lon, 11_000.0, 850.0, 90.0, 5f,
        verticalMs = 0.0, giroGradosSeg = 0.0, fase = fase, momento = t)

    @Test
    fun laBitacoraAcumulaUnVueloDeUnaSerieDePosiciones() {
        aeropuertosDePrueba(app)
        Bitacora.borrarTodo(app)
        val salida = ZonedDateTime.now()
        val tramo = Vuelo(Aeropuertos.porCodigo("MAD")!!, Aeropuertos.porCodigo("JFK")!!, salida, salida.plusHours(8), null, null)
        // 25 posiciones en crucero, una por minuto y 0,1° de latitud (11,1 km) cada una; luego, en tierra.
        for (i in 0..24) Bitacora.acumular(app, pos(40.0 + i * 0.1, -3.5, Fase.CRUCERO, i * 60_000L), tramo)
        Bitacora.acumular(app, pos(42.4, -3.5, Fase.EN_TIERRA, 31 * 60_000L), tramo)

        val v = Bitacora.todos().single()
        assertEquals(24, v.minutos)
        assertEquals(266.9, v.kmRecorridos, 0.5)
        regla.setContent { PantallaBitacora(p = NOCHE, alVolver = {}) }
        regla.onNodeWithText("MAD → JFK").assertExists()
        // El total y la fila del vuelo.
        regla.onAllNodesWithText("267 km").assertCountEquals(2)
    }

    @Test
    fun horasSinPosicionesEntreDosTramosEnElAireSonDosVuelos() {
        Bitacora.borrarTodo(app)
        // Doce minutos en crucero, cinco horas sin nada, otros doce y luego en tierra.
        for (t in listOf(0L, 300L)) for (i in 0..12) Bitacora.acumular(app, pos(40.0 + i * 0.1, -3.5, Fase.CRUCERO, (t + i) * 60_000L), null)
        Bitacora.acumular(app, pos(41.2, -3.5, Fase.EN_TIERRA, 320 * 60_000L), null)
        assertEquals(listOf(12, 12), Bitacora.todos().map { it.minutos })
    }

    @Test
    fun elAvionQueVeoDesdeUnaPosicionYLaBrujula() {
        // Dos pueblos a 19 km por el suelo, uno al este y otro al oeste.
        File(File(app.filesDir, "datos").apply { mkdirs() }, "lugares.tsv").writeText(
            "Villa Este\t40.0\t-2.777\tES\t5000\nVilla Oeste\t40.0\t-3.223\tES\t5000\n")
        Lugares.cargar(app, forzar = true)
        // A 11 km de altura, mirando al este 30° por encima del horizonte: 22 km en línea recta.
        val lectura = Brujula.Lectura(grados = 90.0, confiable = true, elevacionCamara = 30.0, rumboCamara = 90.0)
        regla.setContent { PantallaAvionQueVeo(p = NOCHE, posicion = pos(40.0, -3.0, Fase.CRUCERO, 0L), lectura = lectura, alVolver = {}) }
        regla.onNodeWithText(app.getString(R.string.qv_km_grande, 22)).assertExists()
        regla.onNodeWithText(app.getString(R.string.qv_por_el_suelo, 19)).assertExists()
        regla.onNodeWithText("Villa Este").assertExists()
    }
}
