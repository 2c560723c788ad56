/*
 * Checks Viaje's arithmetic on a two-leg trip MAD→JFK→LAX, with times in each airport's own zone.
 * It covers leg numbering, the layover before a leg, the air, ground and door-to-door totals, and
 * the reloj formatter.
 */
package com.talsafen

import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ViajeTest {
    private val mad = Aeropuerto("LEMD", "MAD", "Madrid-Barajas", 40.472, -3.561, 1998, "ES", "Madrid", "Europe/Madrid")
    private val jfk = Aeropuerto("KJFK", "JFK", "John F. Kennedy", 40.640, -73.779, 13, "US", "Nueva York", "America/New_York")
    private val lax = Aeropuerto("KLAX", "LAX", "Los Angeles", 33.943, -118.408, 125, "US", "Los Ángeles", "America/Los_Angeles")

    private fun hora(h: Int, m: Int, zona: String) = ZonedDateTime.of(2026, 6, 1, h, m, 0, 0, ZoneId.of(zona))

    @Test
    fun tramosDuracionesYEscala() {
        // 10:00 in Madrid (UTC+2 on 1 June) is 08:00 UTC. 12:30 in New York (UTC−4) is 16:30 UTC,
        // giving 8 h 30.
        val ida = Vuelo(mad, jfk, hora(10, 0, "Europe/Madrid"), hora(12, 30, "America/New_York"), "IB6251", null)
        val sigue = Vuelo(jfk, lax, hora(15, 0, "America/New_York"), hora(18, 10, "America/Los_Angeles"), null, null)
        val viaje = Viaje(listOf(ida, sigue))

        // A copy still counts as leg 2, so numeroDe matches by equality; a leg outside the trip
        // gives null.
        assertEquals(2, viaje.numeroDe(sigue.copy()))
        assertNull(viaje.numeroDe(Vuelo(lax, mad, ida.salida, ida.llegada, null, null)))
        // The layover runs from the 12:30 arrival to the 15:00 departure in New York; the first
        // leg has none.
        assertEquals(Duration.ofMinutes(150), viaje.escalaAntesDe(sigue))
        assertNull(viaje.escalaAntesDe(ida))
        // 8 h 30 + 6 h 10 en el aire, 2 h 30 en tierra
        assertEquals(Duration.ofMinutes(880), viaje.enElAire)
        assertEquals(Duration.ofMinutes(150), viaje.enTierra)
        assertEquals(Duration.ofMinutes(1030), viaje.puertaAPuerta)
        assertEquals("1 h 05", Viaje.reloj(Duration.ofMinutes(65)))
        // Negative durations print as a dash.
        assertEquals("—", Viaje.reloj(Duration.ofMinutes(-1)))
    }
}
