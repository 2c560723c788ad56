/*
 * Loader tests built on files written into filesDir/datos. Airports come from a tab-separated
 * table, airspace regions from a little-endian FIR1 binary assembled in the test, and milestones
 * must persist in hitos.tsv across a reload. aeropuertosDePrueba is shared with other test
 * classes, which call it before looking up MAD or JFK.
 */
package com.talsafen

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dos aeropuertos en filesDir/datos, que Datos.abrir prefiere a los assets. */
fun aeropuertosDePrueba(ctx: Context) {
    val datos = File(ctx.filesDir, "datos").apply { mkdirs() }
    // Columns per row are ICAO, IATA, name, lat, lon, an integer, country, city and time zone. The
    // tests read ciudad, lon and huso from the KJFK row.
    File(datos, "aeropuertos.tsv").writeText(
        "LEMD\tMAD\tMadrid-Barajas\t40.472\t-3.561\t1998\tES\tMadrid\tEurope/Madrid\n" +
            "KJFK\tJFK\tJohn F. Kennedy\t40.640\t-73.779\t13\tUS\tNueva York\tAmerica/New_York\n")
    // pistas.tsv holds only a newline, so these airports come with no runway rows.
    File(datos, "pistas.tsv").writeText("\n")
    // forzar = true makes the loader reread these files instead of keeping an earlier load.
    Aeropuertos.cargar(ctx, forzar = true)
}

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aeropuertosDeUnTsvConTabuladores() {
        aeropuertosDePrueba(ctx)
        assertEquals(2, Aeropuertos.cantidad())
        val jfk = Aeropuertos.porCodigo("KJFK")!!
        assertEquals("Nueva York", jfk.ciudad)
        assertEquals(-73.779, jfk.lon, 1e-9)
        assertEquals("America/New_York", jfk.huso)
    }

    @Test
    fun laRegionDaSuNombreYSuCaja() {
        // 501 regiones (el mínimo de espacio.fir es 500): la de Madrid y 500 cuadraditos al sur.
        val b = ByteBuffer.allocate(200_000).order(ByteOrder.LITTLE_ENDIAN)
        // The file starts with the magic text FIR1, followed by the little-endian region count.
        b.put("FIR1".toByteArray()).putInt(501)
        fun region(nombre: String, id: String, lon0: Int, lat0: Int, lon1: Int, lat1: Int) {
            // Name and id are each written as one length byte followed by their bytes.
            for (t in listOf(nombre, id)) t.toByteArray().let { b.put(it.size.toByte()).put(it) }
            // A zero byte comes next, then the box as lat0, lat1, lon0, lon1. The assertion only
            // passes with these values read in hundred-thousandths of a degree, so the Madrid box
            // spans 36–44° N and 10° W–5° E and contains 40.4, −3.7.
            b.put(0).putInt(lat0).putInt(lat1).putInt(lon0).putInt(lon1)
            // Two shorts follow, then the four corners as lon, lat int pairs, matching the 4 just
            // written.
            b.putShort(1).putShort(4)
            for (v in intArrayOf(lon0, lat0, lon1, lat0, lon1, lat1, lon0, lat1)) b.putInt(v)
        }
        region("MADRID FIR", "LECM", -1_000_000, 3_600_000, 500_000, 4_400_000)
        // The 500 filler regions are tiny boxes near 80° S and longitude 0, far from the lookup
        // point, so only the Madrid region can match.
        repeat(500) { region("R$it", "X$it", it * 10, -8_000_000, it * 10 + 5, -7_999_995) }
        File(File(ctx.filesDir, "datos").apply { mkdirs() }, "espacio.fir")
            .writeBytes(b.array().copyOf(b.position()))
        EspacioAereo.cargar(ctx, forzar = true)

        val r = EspacioAereo.en(40.4, -3.7)!!
        assertEquals("MADRID FIR" to "LECM", r.nombre to r.id)
        assertEquals(listOf(-1_000_000, 3_600_000, 500_000, 4_400_000), listOf(r.minLon, r.minLat, r.maxLon, r.maxLat))
    }

    @Test
    fun losHitosSobrevivenUnaRecargaEnCastellano() {
        val antes = Locale.getDefault()
        // The default locale is switched to Spanish for this test and restored in finally, so
        // later tests see the original default.
        Locale.setDefault(Locale("es", "ES"))
        try {
            Hitos.limpiar(ctx)
            fun pos(lat: Double, lon: Double, t: Long) = Posicion(lat, lon, 11_000.0, 850.0, 180.0, 5f,
                verticalMs = 0.0, giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = t)
            // Both positions share a longitude; the first is north of the equator and the second
            // south. Crossing the line makes the second revisar return true and records the
            // milestone at the southern point.
            Hitos.revisar(ctx, pos(0.5, 20.25, 1_000))
            assertTrue(Hitos.revisar(ctx, pos(-0.5, 20.25, 2_000)))
            // Como tras un reinicio: la lista se vuelve a leer de hitos.tsv.
            Hitos::class.java.getDeclaredField("cargado").apply { isAccessible = true }.setBoolean(null, false)
            Hitos.cargar(ctx)
            val h = Hitos.todos().single()
            assertEquals("ecuador", h.id)
            assertEquals(-0.5 to 20.25, h.lat to h.lon)
        } finally {
            Locale.setDefault(antes)
        }
    }
}
