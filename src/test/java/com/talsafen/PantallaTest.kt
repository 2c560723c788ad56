/*
 * Tests the main Pantalla composable inside a plain ComponentActivity. Before each test, small
 * place and FIR bases are written into filesDir/datos, Lugares and EspacioAereo are reloaded from
 * them, and Hitos is cleared, so every expectation rests on these few places and three FIR boxes.
 * fijo builds positions, and tramo builds legs that are halfway through their schedule. The tests
 * cover the place below, the FIR, progress and the map; the sky rose; the world-map layer across
 * the antimeridian; the permission button; the eight navigation callbacks; the seat's window side;
 * and a milestone at a FIR border.
 */
package com.talsafen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

@RunWith(AndroidJUnit4::class)
class PantallaTest {
    @get:Rule val regla = createAndroidComposeRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Formats a string resource from the application context with the given arguments, so the test
     * matches the screen's text in the current locale.
     */
    private fun texto(id: Int, vararg a: Any) = ctx.getString(id, *a)

    private val aep = Aeropuerto("SABE", "AEP", "Aeroparque", -34.56, -58.42, 18, "AR", "Buenos Aires", "America/Argentina/Buenos_Aires")
    private val brc = Aeropuerto("SAZS", "BRC", "Bariloche", -41.15, -71.16, 2774, "AR", "Bariloche", "America/Argentina/Salta")
    /**
     * Two airports on the equator at longitudes 0 and 20, in UTC, so a leg between them runs
     * straight east along latitude 0.
     */
    private val a0 = Aeropuerto("AAAA", "AAA", "Uno", 0.0, 0.0, 0, "XX", null, "UTC")
    private val a20 = Aeropuerto("BBBB", "BBB", "Dos", 0.0, 20.0, 0, "XX", null, "UTC")

    /** Un tramo por la mitad: salió hace una hora y llega en una. */
    private fun tramo(de: Aeropuerto, a: Aeropuerto, asiento: String? = null): Vuelo {
        // Using the current UTC clock means "halfway" holds whenever the test runs.
        val ahora = ZonedDateTime.now(ZoneId.of("UTC"))
        return Vuelo(de, a, ahora.minusHours(1), ahora.plusHours(1), "AR1234", asiento)
    }

    private fun fijo(lat: Double, lon: Double) = Posicion(lat, lon, 10_000.0, 800.0, 0.0, 8f,
        verticalMs = 0.0, giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = System.currentTimeMillis())

    /** Una región FIR1 rectangular: nombre, id, oceánica, caja (lat, lat, lon, lon) y un anillo (lon, lat) ×100000. */
    private fun region(b: ByteBuffer, nombre: String, la1: Double, la2: Double, lo1: Double, lo2: Double) {
        val n = nombre.toByteArray()
        // The name is written twice, each time as a one-byte length followed by its bytes, so it
        // serves as both name and id; names longer than 127 bytes would not fit that byte.
        repeat(2) { b.put(n.size.toByte()); b.put(n) }
        // A zero flag, so these regions are not oceanic.
        b.put(0)
        listOf(la1, la2, lo1, lo2).forEach { b.putInt((it * 100_000).toInt()) }
        // One ring of four points follows, with the corners in order (lon, lat), each scaled by
        // 100,000 and cut to an int.
        b.putShort(1); b.putShort(4)
        listOf(lo1 to la1, lo2 to la1, lo2 to la2, lo1 to la2).forEach { (x, y) ->
            b.putInt((x * 100_000).toInt()); b.putInt((y * 100_000).toInt())
        }
    }

    @Before
    fun bases() {
        Textos.iniciar(ctx)
        val datos = File(ctx.filesDir, "datos").apply { mkdirs() }
        File(datos, "lugares.tsv").writeText(listOf(
            "Tandil\t-37.32\t-59.13\tAR\t116000", "Centro\t0.505\t10.0\tXX\t1000",
            "Este\t0.5\t10.5\tXX\t1000", "Oeste\t0.5\t9.5\tXX\t1000").joinToString("\n"))
        // Más de 500 regiones, como pide el cargador: las de verdad y relleno en el polo.
        val b = ByteBuffer.allocate(200_000).order(ByteOrder.LITTLE_ENDIAN)
        // The count written here, 503, must match the three real boxes plus the 500 filler regions
        // below.
        b.put("FIR1".toByteArray()); b.putInt(503)
        region(b, "SAEZ FIR", -40.0, -30.0, -65.0, -55.0)
        region(b, "OESTE FIR", -10.0, 10.0, -20.0, 5.0)
        region(b, "ESTE FIR", -10.0, 10.0, 5.0, 30.0)
        repeat(500) { region(b, "R$it", 89.0, 89.5, 0.0, 1.0) }
        // Only the bytes written so far, up to b.position(), go into the file, not the whole
        // 200,000-byte buffer.
        File(datos, "espacio.fir").writeBytes(ByteArrayOutputStream().apply { write(b.array(), 0, b.position()) }.toByteArray())
        Lugares.cargar(ctx, forzar = true)
        EspacioAereo.cargar(ctx, forzar = true)
        // Milestones from earlier tests are cleared so the border test starts with none.
        Hitos.limpiar(ctx)
    }

    /**
     * posicion is read inside setContent, so a lambda over a state object recomposes the screen
     * when that state changes. The fixed arguments include an Int of 1, and eight empty callbacks
     * follow alPedirPermiso.
     */
    private fun pantalla(posicion: () -> Posicion?, vuelo: Vuelo?, hayPermiso: Boolean = true, alPedirPermiso: () -> Unit = {}) =
        regla.setContent {
            Pantalla(posicion(), null, vuelo, 1, null, true, hayPermiso, alPedirPermiso,
                {}, {}, {}, {}, {}, {}, {}, {})
        }

    /**
     * Walks the view tree depth-first and returns true if any view is an osmdroid MapView.
     */
    private fun hayMapa(v: View): Boolean =
        v is MapView || (v is ViewGroup && (0 until v.childCount).any { hayMapa(v.getChildAt(it)) })

    @Test
    fun conPosicionYTramoMuestraAbajoEspacioProgresoYMapa() {
        // The fix is about 7.8 km north of Tandil and inside the SAEZ FIR box (−40…−30, −65…−55).
        // The leg is half elapsed by the clock, so 50 is expected.
        pantalla({ fijo(-37.25, -59.13) }, tramo(aep, brc))
        regla.onNodeWithText("Tandil").assertExists()
        regla.onNodeWithText("SAEZ FIR").assertExists()
        regla.onNodeWithText(texto(R.string.pp_falta_porcentaje, 50)).assertExists()
        assertTrue(hayMapa(regla.activity.window.decorView))
    }

    @Test
    fun elCieloConLaNarizArribaGiraLaRosa() {
        // Rumbo este con la nariz arriba: el este queda arriba y el norte a la izquierda.
        val cielo = Cielo(listOf(Satelite(Constelacion.GPS, 7, 90f, 45f, 30f, true)), System.currentTimeMillis())
        regla.setContent {
            // Unlike the helper, this passes a Cielo with one GPS satellite and 0 in the Int
            // argument.
            Pantalla(fijo(0.5, 10.0).copy(rumbo = 90.0), cielo, null, 0, null, true, true, {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        // The sky view is reached by scrolling to its button, because it may lie below the visible
        // area.
        regla.onNodeWithText(texto(R.string.pp_ver_cielo)).performScrollTo().performClick()
        val n = regla.onNodeWithText("N").fetchSemanticsNode().positionInRoot
        val e = regla.onNodeWithText("E").fetchSemanticsNode().positionInRoot
        // N lies left of E and E lies above N, which fits a rose turned so the heading east points
        // up.
        assertTrue(n.x < e.x && e.y < n.y)
    }

    @Test
    fun elMapaDelMundoSeDibujaCuandoLaVistaCruzaElAntimeridiano() {
        MapaMundo.cargar(ctx)
        // Chukotka, a uno y otro lado de los 180°.
        val mapa = MapView(ctx).apply { layout(0, 0, 600, 600); controller.setZoom(4.0); controller.setCenter(GeoPoint(66.0, 180.0)) }
        var trazos = 0
        // This canvas only counts drawPath calls, so the assertion sees whether the layer drew
        // anything and not what it drew.
        val lienzo = object : Canvas() { override fun drawPath(path: Path, paint: Paint) { trazos++ } }
        CapaMapaMundo { true }.draw(lienzo, mapa, false)
        // lonWest greater than lonEast confirms the box really wraps across 180°, and the count
        // confirms the layer still drew paths.
        assertTrue(mapa.boundingBox.lonWest > mapa.boundingBox.lonEast && trazos > 0)
    }

    @Test
    fun sinPermisoLoPide() {
        var pedido = false
        // No fix, no leg and no permission: the GPS button must hand the request to
        // alPedirPermiso.
        pantalla({ null }, null, hayPermiso = false, alPedirPermiso = { pedido = true })
        regla.onNodeWithText(texto(R.string.pp_encender_gps)).performClick()
        assertTrue(pedido)
    }

    @Test
    fun cadaBotonAbreSuPantalla() {
        val abiertas = mutableListOf<String>()
        val botones = listOf(R.string.pp_mi_viaje, R.string.pp_ver_diagnostico, R.string.pp_ver_avionica, R.string.pp_datos,
            R.string.pp_clima, R.string.pp_ves_un_avion_ir, R.string.pp_bitacora, R.string.pp_que_significa)
        regla.setContent {
            // Each button gets a callback that records its own label, in the order of the list, so
            // the final comparison checks both that each callback fired and that the slots are in
            // the right order.
            val a = botones.map { id -> { abiertas += texto(id); Unit } }
            Pantalla(null, null, null, 0, null, true, true, {}, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7])
        }
        botones.forEach { regla.onNodeWithText(texto(it)).performScrollTo().performClick() }
        assertEquals(botones.map { texto(it) }, abiertas)
    }

    @Test
    fun laVentanillaEsLaDelAsientoYSeCambia() {
        // Rumbo norte con asiento K (derecha): se ve el este; a la izquierda, el oeste.
        pantalla({ fijo(0.5, 10.0) }, tramo(a0, a20, asiento = "14K"))
        regla.onNodeWithText("Este").assertExists()
        regla.onNodeWithText("Oeste").assertDoesNotExist()
        // After the left side is chosen, the view must swap to the west and hide the east.
        regla.onNodeWithText(texto(R.string.pp_izquierda)).performScrollTo().performClick()
        regla.onNodeWithText("Oeste").assertExists()
        regla.onNodeWithText("Este").assertDoesNotExist()
    }

    @Test
    fun sinGpsElAvionVaDondeDiceElHorario() {
        // A mitad de camino entre (0, 0) y (0, 20): abajo queda Centro, en (0.5, 10).
        pantalla({ null }, tramo(a0, a20))
        regla.onNodeWithText(texto(R.string.pp_estimada_titulo)).assertExists()
        regla.onNodeWithText(texto(R.string.pp_calculado_horario)).assertExists()
        regla.onAllNodesWithText("Centro").onFirst().assertExists()
    }

    @Test
    fun dosPosicionesACadaLadoDeUnaFronteraDejanUnHito() {
        // Como MainActivity: cada posición pasa por Hitos.revisar y llega a la pantalla.
        val pos = mutableStateOf(fijo(0.5, 4.9).also { Hitos.revisar(ctx, it) })
        pantalla({ pos.value }, null)
        regla.waitForIdle()
        pos.value = fijo(0.5, 5.1).also { Hitos.revisar(ctx, it) }
        regla.onNodeWithText(texto(R.string.hi_fir, "ESTE FIR")).assertExists()
    }
}
