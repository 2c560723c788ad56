/*
 * Runs the app's network clients against ServidorSuplente on a free local port. Each test calls a
 * client or opens a screen, which reaches the stub through the talsafen.servidor system property,
 * then checks what was stored or shown. Setup writes airport and runway tables into a temporary
 * assets folder that the stub reads, and fakes a validated, unmetered network. Teardown stops the
 * stub and clears the property.
 */
package com.talsafen

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.talsafen.stubs.ServidorSuplente
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Cada pedido de la app, por su propio código, contra el servidor suplente de stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServidorTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val regla = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var suplente: ServidorSuplente
    private lateinit var assets: File
    private val mad = Aeropuerto("LEMD", "MAD", "Madrid-Barajas", 40.472, -3.561, 1998, "ES", "Madrid", "Europe/Madrid")
    private val jfk = Aeropuerto("KJFK", "JFK", "John F. Kennedy", 40.640, -73.779, 13, "US", "Nueva York", "America/New_York")
    /**
     * The departure is set one day ahead, well inside the stub's 16-day window, so the route
     * points come with full forecast levels.
     */
    private val vuelo = ZonedDateTime.now().plusDays(1).let { Vuelo(mad, jfk, it, it.plusHours(8)) }

    @Before fun arrancar() {
        Textos.iniciar(ctx)
        assets = tmp.newFolder("assets")
        File(assets, "aeropuertos.tsv").writeText(AEROPUERTOS)
        File(assets, "pistas.tsv").writeText(PISTAS)
        // The default port 0 gives each test a free port. The stub builds airport plans from the
        // pistas.tsv in this assets folder.
        suplente = ServidorSuplente(datos = tmp.newFolder("datos"), subidas = tmp.newFolder("subidas"), assets = assets).arrancar()
        // The property is set after start, so url carries the port actually bound.
        System.setProperty("talsafen.servidor", suplente.url)
        // Una red validada y no medida, la que piden Planos, Datos y Envio.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED).forEach { shadowOf(red).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, red)
    }

    @After fun parar() {
        suplente.parar()
        System.clearProperty("talsafen.servidor")
    }

    /** La base de aeropuertos del teléfono, desde las copias bajadas. */
    private fun base() {
        // Copies the same airport and runway tables into filesDir/datos, overwriting any earlier
        // copy, and then forces a reload.
        assets.copyRecursively(File(ctx.filesDir, "datos"), true)
        Aeropuertos.cargar(ctx, forzar = true)
    }

    @Test fun pronosticoDeLaRuta() {
        // PantallaClima lo baja al entrar (no tiene uno de esta ruta) y lo muestra.
        regla.setContent { PantallaClima(NOCHE, vuelo, null) {} }
        // Replies come from the stub's own thread, so the test polls for up to 20 s until the
        // destination's METAR appears.
        regla.waitUntil(20_000) { regla.onAllNodesWithText("METAR KJFK", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val p = Clima.guardado(ctx)!!
        assertTrue(p.ruta.size >= 3 && p.ruta.all { it.vientoKmH != null && it.tempCrucero != null && it.nubesPct != null })
        // The stub formats hora_utc to the minute, so both values are compared on their first 16
        // characters, e.g. 2026-06-01T08:00.
        assertEquals(vuelo.salida.toInstant().toString().take(16), p.ruta.first().horaUtc.take(16))
        assertEquals(jfk.lon, p.ruta.last().lon, 0.01)
        assertEquals(setOf("LEMD", "KJFK"), p.aerodromos.map { it.icao }.toSet())
        for (a in p.aerodromos) {
            regla.onNodeWithText(a.metarCrudo!!).assertExists()
            // The stub writes the pressure between spaces, as in "... Q1013 NOSIG".
            assertTrue(a.metarCrudo.contains(" Q${a.qnhHPa} "))
            // Every group of both reports must be decoded; none may fall back to the dash.
            assertTrue((Explicacion.decodificarMetar(a.metarCrudo) + Explicacion.decodificarMetar(a.tafCrudo)).none { it.significa == "—" })
        }
    }

    @Test fun climaDeAca() {
        val c = ClimaLocal.pedir(40.47, -3.56)!!
        // The stub sends 48 hourly values from local midnight, while the client result must hold
        // only 24.
        assertTrue(c.temperaturaC != null && c.horas.size == 24 && c.dias.size == 7)
        // Madrid, hora UTC (huso náutico 0): el sol sale entre las 04:40 (junio) y las 07:40 (enero).
        assertTrue(c.amanece!! in "04:40".."07:40" && c.anochece!! > "16:00")
    }

    @Test fun fotoDeNubes() {
        val v = Nubes.bajar(ctx, vuelo)!!
        // The saved nubes.png and the returned image must have the same width; the stub draws at
        // 640 px.
        assertEquals(ImageIO.read(File(ctx.filesDir, "nubes.png")).width, v.imagen.width)
        // The stub stamps the image with the current hour truncated, so horaUtc cannot be later
        // than now.
        assertTrue(Nubes.esDe(Nubes.guardada(ctx), vuelo) && Instant.parse(v.horaUtc) <= Instant.now())
    }

    @Test fun buscarVuelo() = runBlocking {
        base()
        // Lowercase, a leading space and a dash are accepted; the stub uppercases and keeps only
        // letters and digits, so this becomes TF100.
        val h = BuscarVuelo.de(" tf-100")!!
        assertEquals(listOf("MAD", "JFK", "LAX"), h.tramos.map { it.desde.iata } + h.destinoFinal.iata)
        val etapas = BuscarVuelo.enHora(h, LocalDate.of(2026, 6, 1))
        // 10:05→18:35 y 21:00→03:25 UTC, con 2 h 25 en Nueva York.
        assertEquals(listOf(510L, 385L), etapas.map { it.vuela.toMinutes() })
        // The 145 minutes run from 18:35 to 21:00 UTC in New York.
        assertEquals(145L, etapas[0].enTierra!!.toMinutes())
        assertNull(BuscarVuelo.de("TF999"))
    }

    @Test fun planoDelAeropuerto() {
        // MAD has rows in PISTAS, so the stub builds a PLAN1 from them.
        assertEquals(ResultadoPlano.LISTO, Planos.bajar(ctx, mad, true))
        val p = Planos.cargado(ctx, "LEMD")!!
        // Each piece is named after its two runway ends joined by a slash, in table order.
        assertEquals(listOf("14L/32R", "18L/36R"), p.piezas.map { it.ref })
        // Points are stored in millionths of a degree. The first point of 14L/32R is the listed
        // 14L threshold.
        assertEquals(40.4935, p.piezas[0].lat[0] / 1e6, 1e-6)
        // ZZZZ has no runway rows, so the stub answers 404, which the client reports as SIN_DATOS.
        assertEquals(ResultadoPlano.SIN_DATOS, Planos.bajar(ctx, mad.copy(icao = "ZZZZ"), true))
    }

    @Test fun planosDesdeLosDatosDelVuelo() {
        val zzz = mad.copy(icao = "ZZZZ", iata = "ZZZ", lat = 41.0, lon = -2.0)
        // MAD has runways and ZZZZ has none, so one plan download ends ready and the other without
        // data.
        regla.setContent { PantallaDatos(NOCHE, Vuelo(mad, zzz, vuelo.salida, vuelo.salida.plusHours(1)), null, {}, {}, emptyList()) }
        // Each pass clicks the first matching button, as many times as there were matches at the
        // start.
        regla.onAllNodesWithText(ctx.getString(R.string.pd_planos_bajar)).fetchSemanticsNodes().indices
            .forEach { regla.onAllNodesWithText(ctx.getString(R.string.pd_planos_bajar))[0].performScrollTo().performClick() }
        // Downloads finish in the background, so the test waits up to 10 s for the no-data result.
        regla.waitUntil(10_000) { regla.onAllNodesWithText(ctx.getString(R.string.pd_planos_sin_datos)).fetchSemanticsNodes().isNotEmpty() }
        regla.onNodeWithText(ctx.getString(R.string.pd_planos_listo)).assertExists()
    }

    @Test fun actualizarDatos() {
        base()
        // The stub's datos folder starts empty, so only files written here are listed in its
        // manifest.
        File(suplente.datos, "aeropuertos.tsv").writeText(AEROPUERTOS + "LPPT\tLIS\tLisboa\t38.774\t-9.134\t374\tPT\tLisboa\tEurope/Lisbon\n")
        // pistas.tsv is copied unchanged, so only aeropuertos.tsv differs from the local copy and
        // actualizar reports one file.
        File(assets, "pistas.tsv").copyTo(File(suplente.datos, "pistas.tsv"))
        assertEquals(1, Datos.actualizar(ctx))
        Aeropuertos.cargar(ctx, forzar = true)
        assertEquals("Lisboa", Aeropuertos.porCodigo("LIS")?.nombre)
    }

    @Test fun subirRecorrido() {
        // Sending is switched on before mandar is called.
        Envio.cambiar(ctx, true)
        val vuelo = recorrido("vuelo.csv", 10_500.0)
        assertEquals(Envio.Resultado.ENVIADO, Envio.mandar(ctx, vuelo))
        val subido = suplente.subidas.listFiles()!!.single()
        // The gzip the stub stored must decompress to exactly vistaPrevia's text.
        assertEquals(Envio.vistaPrevia(vuelo), GZIPInputStream(subido.inputStream()).reader().readText())
        // The same 80-minute shape at 800 m is refused as NO_ES_VUELO, and nothing more reaches
        // the stub.
        assertEquals(Envio.Resultado.NO_ES_VUELO, Envio.mandar(ctx, recorrido("ruta.csv", 800.0)))
        assertEquals(1, suplente.subidas.list()!!.size)
    }

    /** 80 minutos grabados, 70 en movimiento hasta [altura] metros. */
    private fun recorrido(nombre: String, altura: Double) = tmp.newFile(nombre).apply {
        // A comment line and a header come first, then 80 one-minute rows: minutes 5–74 at the
        // given height in CRUCERO, and the rest at 600 in EN_TIERRA.
        writeText("# Modo Avión 0.64.0\nhora,epoch_ms,altura_m,fase\n" + (0 until 80).joinToString("") { i ->
            if (i in 5..74) "$i,${i * 60_000L},$altura,CRUCERO\n" else "$i,${i * 60_000L},600,EN_TIERRA\n"
        })
    }

    private companion object {
        /**
         * These are the same rows as aeropuertosDePrueba plus KLAX, which the flight search needs
         * as its final stop.
         */
        const val AEROPUERTOS = "LEMD\tMAD\tMadrid-Barajas\t40.472\t-3.561\t1998\tES\tMadrid\tEurope/Madrid\n" +
            "KJFK\tJFK\tJohn F. Kennedy\t40.640\t-73.779\t13\tUS\tNueva York\tAmerica/New_York\n" +
            "KLAX\tLAX\tLos Angeles\t33.943\t-118.408\t125\tUS\tLos Ángeles\tAmerica/Los_Angeles\n"
        /**
         * The 18L/36R row leaves threshold coordinates and headings empty. The stub therefore lays
         * that runway through the airport's centre, with heading 180 taken from "18L" and the
         * 11483 length.
         */
        const val PISTAS = "LEMD\t14L\t40.4935\t-3.5841\t142\t32R\t40.4681\t-3.5571\t322\t11483\tASP\n" +
            "LEMD\t18L\t\t\t\t36R\t\t\t\t11483\tASP\n"
    }
}
