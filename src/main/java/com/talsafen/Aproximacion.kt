package com.talsafen

import kotlin.math.roundToInt

/**
 * Camino de aproximación: del despegue al destino.
 *  - Aeropuerto cercano con una cabecera alineada con el rumbo actual.
 *  - Si vas bajo y lejos del destino pero cerca de otro aeropuerto,
 *    ese aeropuerto como posible desvío.
 *  - Distancia al destino y minutos para empezar a descender.
 */
object Aproximacion {

    data class Estado(
        val kmAlDestino: Double,
        /** km para LLEGAR AL TOPE del descenso */
        val kmTopeDescenso: Double,
        /** km restantes para EMPEZAR a descender (≤ 0 = ya) */
        val kmParaDescender: Double,
        val minutosParaDescender: Int?,
        /** Cabecera alineada con el rumbo actual */
        val cabecera: Cabecera?,
        val pista: Pista?,
        val aeropuertoAlineado: Aeropuerto?,
        val despegando: Boolean,
        /** false en tierra o sin señal */
        val enElAire: Boolean,
        /** Otro aeropuerto cercano estando bajo y lejos del destino */
        val desvio: Aeropuerto?,
        val kmAlDesvio: Double,
        /** Hitos según altura: m sobre la pista del aeropuerto de referencia
         *  (el aeropuerto más cercano, si está a menos de CERCA_KM) */
        val alturaSobrePistaM: Double?,
        val aeropuertoDeReferencia: Aeropuerto?,
    ) {
        val yaDesciende get() = kmParaDescender <= 0.0

        val momento: Momento get() = when {
            aeropuertoDeReferencia == null -> Momento.NINGUNO
            // Above 3000 m over the runway there is no milestone, checked first so takeoff is
            // never reported that high.
            alturaSobrePistaM == null || alturaSobrePistaM > 3000 -> Momento.NINGUNO
            despegando -> Momento.DESPEGUE
            else -> Momento.ATERRIZAJE
        }

        enum class Momento { DESPEGUE, ATERRIZAJE, NINGUNO }
    }

    private const val CERCA_KM = 60.0
    private const val DESVIO_CANDIDATO_KM = 25.0
    private const val BAJO_M = 4000.0
    private const val DESTINO_LEJOS_KM = 80.0

    fun de(vuelo: Vuelo, pos: Posicion): Estado {
        val distAlDestino = Geo.distanciaKm(pos.lat, pos.lon, vuelo.destino.lat, vuelo.destino.lon)
        val distAlTope = vuelo.kmParaTopeDeDescenso(pos.alturaM)
        // Negative once past the top of descent; 500 km to go with 150 km needed leaves 350 km, 30
        // minutes at 700 km/h.
        val distDesc = distAlDestino - distAlTope
        // Goes negative along with distDesc; frase only shows it while distDesc is positive.
        val min = if (pos.velKmH > 100) ((distDesc / pos.velKmH) * 60).roundToInt() else null
        val aire = pos.fase != Fase.EN_TIERRA && pos.fase != Fase.SIN_SENAL

        // posición estimada: sin datos de aeropuertos cercanos
        if (pos.estimada) {
            // Estimated positions skip every airport lookup, so there is no threshold, diversion
            // or height over runway.
            return Estado(
                kmAlDestino = distAlDestino,
                kmTopeDescenso = distAlTope,
                kmParaDescender = distDesc,
                minutosParaDescender = min,
                cabecera = null, pista = null, aeropuertoAlineado = null,
                despegando = false, enElAire = aire,
                desvio = null, kmAlDesvio = 0.0,
                alturaSobrePistaM = null, aeropuertoDeReferencia = null,
            )
        }

        val cercano = if (Aeropuertos.cargado) Aeropuertos.masCercano(pos.lat, pos.lon) else null
        val rumbo = pos.rumbo

        // Alignment needs a known heading, more than 80 km/h and the nearest airport within
        // CERCA_KM.
        val cabecera = if (rumbo != null && pos.velKmH > 80 && cercano != null &&
            cercano.second < CERCA_KM
        ) Aeropuertos.cabeceraAlineada(cercano.first.icao, rumbo) else null

        // The runway is the one with either end matching the aligned threshold.
        val pista = cabecera?.let { c ->
            cercano?.let { (apt, _) ->
                Aeropuertos.pistasDe(apt.icao).find { p -> p.a.id == c.id || p.b.id == c.id }
            }
        }

        // Climbing faster than 2 m/s counts as takeoff at any altitude.
        val despegando = pos.verticalMs > 2.0

        // Desvío: bajo, rápido, lejos del destino, cerca de OTRO aeropuerto
        // y mucho más cerca de él que del destino.
        val desvio: Aeropuerto?
        val kmAlDesvio: Double
        // At 20 km from another airport, the destination must be over 80 km and over 60 km (3 ×
        // 20) away.
        if (cercano != null && pos.alturaM != null && pos.alturaM < BAJO_M && pos.velKmH > 100 &&
            distAlDestino > DESTINO_LEJOS_KM && cercano.first.icao != vuelo.destino.icao &&
            cercano.second < DESVIO_CANDIDATO_KM &&
            distAlDestino > cercano.second * 3
        ) {
            desvio = cercano.first
            kmAlDesvio = cercano.second
        } else {
            desvio = null
            kmAlDesvio = 0.0
        }

        // Altura sobre pista: referencia = aeropuerto más cercano
        // estando a menos de CERCA_KM.
        var altSobre: Double? = null
        var ref: Aeropuerto? = null
        if (cercano != null && cercano.second < CERCA_KM && pos.alturaM != null) {
            val elev = cercano.first.elevacionFt
            if (elev != null) {
                // Elevation is in feet; 1000 ft subtracts 304.8 m from the altitude.
                altSobre = pos.alturaM - elev * 0.3048
                ref = cercano.first
            }
        }

        return Estado(
            kmAlDestino = distAlDestino,
            kmTopeDescenso = distAlTope,
            kmParaDescender = distDesc,
            minutosParaDescender = min,
            cabecera = cabecera,
            pista = pista,
            aeropuertoAlineado = if (cabecera != null) cercano?.first else null,
            despegando = despegando,
            enElAire = aire,
            desvio = desvio,
            kmAlDesvio = kmAlDesvio,
            alturaSobrePistaM = altSobre,
            aeropuertoDeReferencia = ref,
        )
    }

    fun frase(e: Estado): String = when {
        // On the ground nothing else is shown; the km form covers speeds of 100 km/h or less.
        !e.enElAire -> Textos.de(R.string.apx_descenso_en_tierra)
        e.kmParaDescender > 0 && e.minutosParaDescender != null -> Textos.de(
            R.string.apx_descenso_min, e.minutosParaDescender, e.kmTopeDescenso.roundToInt())
        e.kmParaDescender > 0 -> Textos.de(
            R.string.apx_descenso_km, e.kmTopeDescenso.roundToInt())
        else -> Textos.de(R.string.apx_ya_desciende)
    }
}
