package com.talsafen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packaged data files, loaded as MainActivity loads them, answer real lookups. */
@RunWith(RobolectricTestRunner::class)
class BasesTest {

    @Test
    fun lasBasesCarganDeLosAssetsYResponden() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        Registro.iniciar(c)
        // forzar: another test in this JVM may have loaded its own small bases.
        Aeropuertos.cargar(c, true); Lugares.cargar(c, true); MapaMundo.cargar(c, true)
        EspacioAereo.cargar(c, true); Radioayudas.cargar(c); Husos.cargar(c, true); Geografia.cargar(c, true)
        assertTrue(Aeropuertos.cargado && Lugares.cargado && MapaMundo.cargado && EspacioAereo.cargado &&
            Radioayudas.cargado && Husos.cargado && Geografia.cargado)
        assertTrue(Aeropuertos.descartadas.isEmpty())
        assertTrue(MapaMundo.de(MapaMundo.COSTA).isNotEmpty() && MapaMundo.de(MapaMundo.URBANO).isNotEmpty())

        // Madrid-Barajas by either code, its four runways with true headings.
        val mad = Aeropuertos.porCodigo("mad")!!
        assertEquals(mad, Aeropuertos.porCodigo("LEMD"))
        assertEquals("Europe/Madrid", mad.huso)
        val pistas = Aeropuertos.pistasDe("LEMD")
        assertEquals(4, pistas.size)
        val p14r = pistas.first { it.a.id == "14R" }
        assertEquals(144.2, p14r.a.rumbo, 0.1)
        assertEquals("32L", p14r.b.id)
        assertTrue(p14r.largoM > 3900)

        // Nearest airport and town to Madrid's centre.
        val (cerca, km) = Aeropuertos.masCercano(40.42, -3.70)!!
        assertEquals("LEMD", cerca.icao)
        assertTrue(km < 15)
        assertEquals("Madrid", Lugares.masCercano(40.42, -3.70)!!.lugar.nombre)

        // Over La Mancha and over the Atlantic west of Ireland.
        val tierra = EspacioAereo.en(39.5, -3.5)!!
        assertEquals(ClaseEspacio.FIR, claseDe(tierra))
        assertTrue(tierra.nombre.contains("Spain"))
        val oceano = EspacioAereo.en(52.0, -22.0)!!
        assertEquals("EGGX", oceano.id)
        assertEquals(ClaseEspacio.OCEANICO, claseDe(oceano))
        assertEquals("Europe/Madrid", Husos.en(39.5, -3.5))
        assertEquals("Etc/GMT+1", Husos.en(52.0, -22.0))
        assertNotNull(Husos.horaAbajo(52.0, -22.0, 0L))
        val suelo = Geografia.sobreQueEstoy(39.5, -3.5)
        assertEquals("España|Spain", suelo.first().nombre)
        assertTrue(suelo.none { it.oceanico })
        val mar = Geografia.sobreQueEstoy(52.0, -22.0)
        assertEquals("ocean", mar.first().id)
        assertTrue(mar.all { it.oceanico })
        assertTrue(Geografia.picoMasCercano(27.9, 86.9)!!.first.alturaM!! > 8000)

        // 32 km due east of the London VOR-DME: radial 093 (variation 3° W), 17.4 nm.
        val fijo = Radioayudas.masCercana(51.4872, 0.0, null)!!
        assertEquals("LON", fijo.ayuda.ident)
        assertEquals("113.60 MHz", fijo.ayuda.frecuencia)
        assertEquals(93, fijo.radial)
        assertEquals(17.4, fijo.nm, 0.2)
    }
}
