package com.talsafen

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Las pantallas que leen el paquete del clima guardado: explicaciones (J14) y clima (J11). */
@RunWith(AndroidJUnit4::class)
class ClimaTest {
    @get:Rule val regla = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private val metar = "METAR SAEZ 151830Z 27015G25KT 9999 BKN015CB M05/M07 Q1013"

    /** El paquete que dejó Clima.bajar: recién generado, ruta SCEL→SAEZ, con el METAR del destino. */
    @Before
    fun guardarPaquete() {
        Textos.iniciar(ctx)
        File(ctx.filesDir, "clima-ruta.json").writeText("""{"generado_utc":"${Instant.now()}",
            "vuelo":{"desde":"SCEL","hasta":"SAEZ"},"ruta":[],
            "aeropuertos":{"SAEZ":{"metar":{"crudo":"$metar","observado_utc":"2026-12-15T18:30:00Z",
            "categoria":"VFR","viento_de":270,"viento_kt":15}}}}""")
        // Clima keeps what it read for the whole session, and the session outlives a test.
        Clima::class.java.getDeclaredField("enMemoria").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun explicacionDecodificaElMetarGuardado() {
        regla.setContent { PantallaExplicacion(NOCHE, null, null) {} }
        regla.onNodeWithText(metar).assertExists()
        regla.onNodeWithText("Viento del 270°, o sea del ${ctx.getString(R.string.rosa_w)}, a 15 nudos, con ráfagas de 25")
            .assertExists()
        regla.onNodeWithText("Visibilidad de 10 km o más").assertExists()
        regla.onNodeWithText("Temperatura −05 °C", substring = true).assertExists()
    }

    /** Sin posición (Contenido la recibe nula) y con el viento del METAR en grados enteros. */
    @Test
    fun climaMuestraElAerodromoDelPaqueteGuardado() {
        val a = { icao: String, lat: Double, lon: Double, huso: String ->
            Aeropuerto(icao, icao, icao, lat, lon, null, "AR", null, huso)
        }
        val salida = ZonedDateTime.now(ZoneId.of("America/Santiago")).plusDays(1)
        val vuelo = Vuelo(a("SCEL", -33.39, -70.79, "America/Santiago"),
            a("SAEZ", -34.82, -58.54, "America/Argentina/Buenos_Aires"), salida, salida.plusHours(2))
        regla.setContent { PantallaClima(NOCHE, vuelo, null) {} }
        regla.onNodeWithText(Clima.categoriaEnPalabras("VFR")).assertExists()
        regla.onNodeWithText(ctx.getString(R.string.cl_viene_del, Geo.rosa(270.0))).assertExists()
        regla.onNodeWithText("Visibilidad de 10 km o más").assertExists()
    }
}
