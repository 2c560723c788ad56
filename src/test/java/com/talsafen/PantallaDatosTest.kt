/*
 * Renders PantallaDatos in four cases: a Madrid–New York leg with a mid-Atlantic fix, a Los
 * Angeles–Tokyo leg across the date line, a leg in progress without a fix, and no leg at all.
 * Expected progress is recomputed with Geo.distanciaKm from the same coordinates the screen
 * receives. The alternate comes from a small airport base written to filesDir/datos and reloaded
 * with forzar. The other cases check the fallback messages and that the add button reaches
 * alAnadir.
 */
package com.talsafen

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.roundToInt
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PantallaDatosTest {
    @get:Rule val regla = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Arguments follow the Aeropuerto constructor in the same order as the columns of
     * aeropuertos.tsv below, so the objects and the loaded base agree.
     */
    private val mad = Aeropuerto("LEMD", "MAD", "Madrid-Barajas", 40.472, -3.561, 1998, "ES", "Madrid", "Europe/Madrid")
    private val jfk = Aeropuerto("KJFK", "JFK", "John F. Kennedy", 40.640, -73.779, 13, "US", "Nueva York", "America/New_York")

    /** Madrid (UTC+2 en junio) a Nueva York (UTC−4): seis husos al oeste. */
    private val vuelo = Vuelo(mad, jfk,
        ZonedDateTime.of(2026, 6, 1, 10, 0, 0, 0, ZoneId.of("Europe/Madrid")),
        ZonedDateTime.of(2026, 6, 1, 12, 30, 0, 0, ZoneId.of("America/New_York")), "IB6251", "14A")

    /** Las bases, en el formato de sus cargadores: Lajes, con pista larga, queda cerca del fijo. */
    private fun cargarAeropuertos() {
        val dir = File(ctx.filesDir, "datos").apply { mkdirs() }
        // Rows are tab-separated in the order used above; Lajes is the only row with a runway in
        // pistas.tsv.
        File(dir, "aeropuertos.tsv").writeText(
            "LEMD\tMAD\tMadrid-Barajas\t40.472\t-3.561\t1998\tES\tMadrid\tEurope/Madrid\n" +
            "KJFK\tJFK\tJohn F. Kennedy\t40.640\t-73.779\t13\tUS\tNueva York\tAmerica/New_York\n" +
            "LPLA\tTER\tLajes\t38.762\t-27.091\t180\tPT\tPraia da Vitória\tAtlantic/Azores\n")
        File(dir, "pistas.tsv").writeText(
            "LPLA\t15\t38.77\t-27.10\t150\t33\t38.75\t-27.08\t330\t10865\tASP\n")
        Aeropuertos.cargar(ctx, forzar = true)
    }

    @Test
    fun conTramoYFijoMuestraAvanceHusosJetLagYAlternos() {
        cargarAeropuertos()
        // The fix is at 39.5, −28.0, about 113 km from Lajes (38.762, −27.091).
        val fijo = Posicion(39.5, -28.0, 11_000.0, 850.0, 260.0, 5f, verticalMs = 0.0,
            giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = System.currentTimeMillis())
        regla.setContent {
            PantallaDatos(p = NOCHE, vuelo = vuelo, posicion = fijo, alVolver = {}, alAnadir = {}, viaje = listOf(vuelo))
        }
        val hecho = Geo.distanciaKm(mad.lat, mad.lon, fijo.lat, fijo.lon)
        val falta = Geo.distanciaKm(fijo.lat, fijo.lon, jfk.lat, jfk.lon)
        regla.onNodeWithText(ctx.getString(R.string.pd_medido_gps)).assertExists()
        // The percentage is the distance already flown over the sum of flown and remaining
        // great-circle distances, rounded to an integer, with the fix between the two airports.
        regla.onNodeWithText(ctx.getString(R.string.pd_porcentaje, (hecho / (hecho + falta) * 100).roundToInt())).assertExists()
        // The zone offsets are taken on the two given days, so summer time gives UTC+2 and UTC−4,
        // a six-hour difference.
        regla.onNodeWithText(ctx.getString(R.string.pd_husos_cruzas, 6, ctx.getString(R.string.pd_oeste))).assertExists()
        // Seis husos al oeste, a hora y media por día: cuatro días.
        regla.onNodeWithText(ctx.getString(R.string.pd_dias_valor, 4)).assertExists()
        regla.onNodeWithText(ctx.getString(R.string.pd_alterno_nombre, "TER", "Praia da Vitória")).assertExists()
    }

    @Test
    fun porLaLineaDeCambioDeFechaElJetLagVaPorElCaminoCorto() {
        // Los Ángeles (UTC−8 en enero) a Tokio (UTC+9): el reloj del cuerpo se atrasa 7 h, no se adelanta 17.
        val lax = Aeropuerto("KLAX", "LAX", "Los Angeles", 33.943, -118.408, 125, "US", "Los Ángeles", "America/Los_Angeles")
        val hnd = Aeropuerto("RJTT", "HND", "Haneda", 35.552, 139.780, 35, "JP", "Tokio", "Asia/Tokyo")
        // The expected 5 days comes from 7 / 1.5 = 4.67 rounded up, while the Madrid case divides
        // evenly: 6 / 1.5 = 4.
        val v = Vuelo(lax, hnd, ZonedDateTime.of(2026, 1, 10, 11, 0, 0, 0, ZoneId.of(lax.huso)),
            ZonedDateTime.of(2026, 1, 11, 16, 0, 0, 0, ZoneId.of(hnd.huso)), "NH105", null)
        // No fix and no airport base are given here; only the two Aeropuerto objects feed the
        // screen.
        regla.setContent { PantallaDatos(p = NOCHE, vuelo = v, posicion = null, alVolver = {}, alAnadir = {}, viaje = listOf(v)) }
        // Siete husos al oeste, a hora y media por día: cinco días.
        regla.onNodeWithText(ctx.getString(R.string.pd_dias_valor, 5)).assertExists()
    }

    @Test
    fun sinPosicionUsaLaSupuestaYNoCalculaLaLlegada() {
        val ahora = ZonedDateTime.now()
        // The leg is copied around the current clock (two hours gone, six to go), so the screen
        // treats it as in progress whenever the test runs.
        val enCurso = vuelo.copy(salida = ahora.minusHours(2), llegada = ahora.plusHours(6))
        regla.setContent {
            PantallaDatos(p = DIA, vuelo = enCurso, posicion = null, alVolver = {}, alAnadir = {}, viaje = listOf(enCurso))
        }
        regla.onNodeWithText(ctx.getString(R.string.pd_sin_posicion)).assertExists()
        // With a null position, the screen must name its fix as assumed and say the arrival cannot
        // be calculated.
        regla.onNodeWithText(ctx.getString(R.string.pd_supuesto)).assertExists()
        regla.onNodeWithText(ctx.getString(R.string.pd_no_calculable)).assertExists()
    }

    @Test
    fun sinTramoElBotonLlamaAlAnadir() {
        var llamado = false
        regla.setContent {
            // With no leg and an empty trip, the load button must call alAnadir; the flag records
            // that it was called.
            PantallaDatos(p = NOCHE, vuelo = null, posicion = null, alVolver = {}, alAnadir = { llamado = true }, viaje = emptyList())
        }
        regla.onNodeWithText(ctx.getString(R.string.pd_cargar)).performClick()
        assertTrue(llamado)
    }
}
