/*
 * Checks PantallaAvionica in three states. With a fix, real Fuerzas and Brujula objects receive
 * accelerometer and rotation-vector events through Robolectric's SensorManager shadow, and their
 * last readings go to the screen with a cruise position; the test then checks flight level,
 * standard-atmosphere values, Mach, bank, headings and load factor. Without a fix, only the
 * no-position message appears. On approach, one-line airport and runway files and a saved weather
 * package are written first; the test then checks the runway, the height above it, the descent
 * rate and the wind split.
 */
package com.talsafen

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class PantallaAvionicaTest {
    @get:Rule val regla = createComposeRule()

    /**
     * Textos.iniciar runs as each test instance is built, so it comes before every setContent in
     * the class.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>().also { Textos.iniciar(it) }

    @Test
    fun conFijoMuestraNivelIsaMachRumbosYCarga() {
        // Los sensores llegan como a MainActivity: eventos del sistema a Fuerzas y Brujula.
        val gestor = app.getSystemService(SensorManager::class.java)
        val acel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Both sensors are registered on the shadow before either object calls encender, so they
        // exist when the listeners are set up.
        shadowOf(gestor).addSensor(acel)
        shadowOf(gestor).addSensor(rot)
        // These hold the last value each object pushed through alCambiar; the screen later
        // receives these, not readings built by hand.
        var carga: Fuerzas.Carga? = null
        var aguja: Brujula.Lectura? = null
        Fuerzas(app).apply { alCambiar = { carga = it }; encender() }
        Brujula(app).apply { alCambiar = { aguja = it }; encender() }
        // 1 g, 2 g y 1 g: el promedio suavizado va 1.00 → 1.12 → 1.11, el pico queda en 1.12.
        listOf(1f, 2f, 1f).forEachIndexed { i, g ->
            shadowOf(gestor).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acel).setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH))
                .setTimestamp(i * 1_000_000_000L).build(), acel)
        }
        // Girado -90° sobre el eje vertical: la parte de arriba del teléfono apunta al este (magnético).
        shadowOf(gestor).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(rot).setValues(floatArrayOf(0f, 0f, -0.70710677f, 0.70710677f)).setTimestamp(1L).build(), rot)
        // A null here means the events above never reached the callbacks, and the screen checks
        // below would test nothing.
        assertNotNull(carga); assertNotNull(aguja)

        // Worked numbers: 11,000 m is 36,089 ft, so FL361. 850 km/h is 236.1 m/s, and the speed of
        // sound at −56.5 °C is about 295 m/s, which gives Mach 0.80.
        val pos = Posicion(
            lat = -34.6, lon = -58.4, alturaM = 11_000.0, velKmH = 850.0, rumbo = 45.0,
            precisionM = 5f, precisionAlturaM = 40f, alturaEsMsl = true, verticalMs = 0.0,
            giroGradosSeg = 1.0, fase = Fase.CRUCERO, momento = 1_790_000_000_000L,
        )
        regla.setContent { PantallaAvionica(DIA, pos, carga, aguja, null) {} }

        // The expected headings are derived from the declination at this position and moment, not
        // fixed. Track 045 true minus dec gives the magnetic GPS track, and compass 090 magnetic
        // plus dec gives the true heading. Adding 360 before % 360 keeps a negative result in
        // 0–359.
        val dec = Magnetico.declinacion(pos.lat, pos.lon, pos.alturaM, pos.momento)
        // For the bank figure, tan φ = v·ω/g = 236.1 × 0.01745 / 9.81 ≈ 0.42, so φ ≈ 22.8°, shown
        // as 23°. For the noisy height, ±40 m is 131 ft, above the 100 ft in the note.
        listOf(
            "FL361", "36,089 pies", app.getString(R.string.av_sobre_el_mar),
            app.getString(R.string.av_altura_ruidosa),                     // ±40 m > 100 pies
            "226 hPa · 0.364 kg/m³", "-56.5 °C", "0.80",                   // ISA a 11 000 m; 850 km/h
            app.getString(R.string.av_a_la_derecha), "23°",                // 1°/s a 850 km/h
            "045°", "%03d°".format(Math.round(45.0 - dec + 360) % 360),   // GPS: verdadero, magnético
            "090°", "%03d°".format(Math.round(90.0 + dec + 360) % 360),   // brújula: magnético, verdadero
            app.getString(R.string.av_declinacion, Magnetico.enPalabras(dec)),
            "1.11 g", "1.12 g", app.getString(R.string.av_movimiento_pie, "1.00", "1.12"),
            app.getString(R.string.g_apenas),
        ).forEach { regla.onNodeWithText(it).assertExists() }
        // This confirms that the with-fix layout replaced the no-position message and did not show
        // it alongside.
        regla.onNodeWithText(app.getString(R.string.av_sin_posicion)).assertDoesNotExist()
    }

    @Test
    fun sinFijoLoDice() {
        regla.setContent { PantallaAvionica(DIA, null, null, null, null) {} }
        regla.onNodeWithText(app.getString(R.string.av_sin_posicion)).assertExists()
        // Without a fix, even the flight-level label, in upper case, must be absent.
        regla.onNodeWithText(app.getString(R.string.av_nivel_de_vuelo).uppercase()).assertDoesNotExist()
    }

    @Test
    fun aterrizandoMuestraPistaYVientoDeFrenteYCruzado() {
        // A single airport, with an elevation of 1998 in the feet column, and a single runway
        // 14L/32R with headings 143/323 and length 11482. The columns after each end's name are
        // left empty.
        File(app.filesDir, "datos").apply { mkdirs() }.let { d ->
            File(d, "aeropuertos.tsv").writeText("LEMD\tMAD\tMadrid-Barajas\t40.472\t-3.561\t1998\tES\tMadrid\tEurope/Madrid\n")
            File(d, "pistas.tsv").writeText("LEMD\t14L\t\t\t143\t32R\t\t\t323\t11482\tASP\n")
        }
        // forzar makes Aeropuertos reload from these files and drop whatever an earlier test left
        // in memory.
        Aeropuertos.cargar(app, forzar = true)
        // The package holds only LEMD's METAR wind, 290° at 20 kt.
        File(app.filesDir, "clima-ruta.json").writeText("""{"aeropuertos":{"LEMD":{"metar":{"viento_de":290,"viento_kt":20}}}}""")
        // Clima keeps what it read for the whole session, and the session outlives a test.
        Clima::class.java.getDeclaredField("enMemoria").apply { isAccessible = true }.set(null, null)
        val lemd = Aeropuertos.porCodigo("LEMD")!!
        val salida = ZonedDateTime.of(2026, 6, 1, 10, 0, 0, 0, ZoneId.of("UTC"))
        // The flight arrives at LEMD. The departure is LEMD copied under the LEBL code and
        // coordinates, so only the arrival matches the runway row written above.
        val vuelo = Vuelo(lemd.copy(icao = "LEBL", lat = 41.3, lon = 2.08), lemd, salida, salida.plusHours(1))
        // 1000 pies sobre la pista, rumbo 325 (alineado con la 32R), bajando 4 m/s.
        val pos = Posicion(
            lat = 40.42, lon = -3.50, alturaM = 1998 * 0.3048 + 304.8, velKmH = 250.0, rumbo = 325.0,
            precisionM = 5f, verticalMs = -4.0, giroGradosSeg = 0.0, fase = Fase.DESCENSO, momento = 1_790_000_000_000L,
        )
        regla.setContent { PantallaAvionica(DIA, pos, null, null, vuelo) {} }
        // Worked numbers: 1998 ft is 609.0 m, and the aircraft is at 913.8 m, so it is 304.8 m
        // above the field, shown as 305 metros. 4 m/s is 787 ft/min. 11482 ft is 3499.7 m, shown
        // as 3,499 m.
        listOf(
            app.getString(R.string.dt_aterrizaje).uppercase(), "305 metros", "14L/32R · 3,499 m",
            app.getString(R.string.dt_en_pista, "32R"), "baja 787 pies/min", "290° a 20 nudos",
            // 20 kt desde 33° a la izquierda de 323: 20·cos 33 ≈ 17 de frente, 20·sin 33 ≈ 11 cruzado.
            app.getString(R.string.dt_viento_frente, 17) + " · " + app.getString(R.string.dt_viento_cruzado, 11),
        ).forEach { regla.onNodeWithText(it).assertExists() }
    }
}
