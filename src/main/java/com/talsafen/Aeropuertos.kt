package com.talsafen

import android.content.Context
import java.io.BufferedReader

object Aeropuertos {

    @Volatile private var porIcao: Map<String, Aeropuerto> = emptyMap()
    @Volatile private var porIata: Map<String, Aeropuerto> = emptyMap()
    @Volatile private var lista: List<Aeropuerto> = emptyList()
    @Volatile private var pistasPorIcao: Map<String, List<Pista>> = emptyMap()

    /** Motivos de las pistas descartadas en la ultima carga; `resumen` los muestra. */
    @Volatile var descartadas: List<String> = emptyList(); private set

    /** La misma base, ordenada por latitud. */
    @Volatile private var porLatitud: List<Aeropuerto> = emptyList()

    @Volatile var cargado = false
        private set

    fun cargar(contexto: Context, forzar: Boolean = false) {
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return

            val listaNueva = ArrayList<Aeropuerto>(4200)
            val porIcaoNuevo = HashMap<String, Aeropuerto>(4400)
            val porIataNuevo = HashMap<String, Aeropuerto>(4400)
            val pistasNuevas = HashMap<String, MutableList<Pista>>(2700)
            val descartadoNuevo = ArrayList<String>()

            Datos.abrir(contexto, "aeropuertos.tsv").bufferedReader().use { lector ->
                leerAeropuertos(lector, listaNueva, porIcaoNuevo, porIataNuevo)
            }
            Datos.abrir(contexto, "pistas.tsv").bufferedReader().use { lector ->
                leerPistas(lector, pistasNuevas, descartadoNuevo)
            }

            // Una base sin aeropuertos es un fallo de la base.
            check(listaNueva.isNotEmpty()) { "aeropuertos.tsv vacio o ilegible" }

            // Recien entonces se publica: quien mire ve la base entera o nada.
            lista = listaNueva
            porLatitud = listaNueva.sortedBy { it.lat }
            porIcao = porIcaoNuevo
            porIata = porIataNuevo
            pistasPorIcao = pistasNuevas
            descartadas = descartadoNuevo
            cargado = true
        }
    }

    private fun leerAeropuertos(
        lector: BufferedReader,
        lista: MutableList<Aeropuerto>,
        porIcao: MutableMap<String, Aeropuerto>,
        porIata: MutableMap<String, Aeropuerto>,
    ) {
        lector.forEachLine { linea ->
            val c = linea.split('\t')
            if (c.size < 9) return@forEachLine
            val lat = c[3].toDoubleOrNull() ?: return@forEachLine
            val lon = c[4].toDoubleOrNull() ?: return@forEachLine
            val ap = Aeropuerto(
                c[0],
                c[1],
                c[2],
                lat,
                lon,
                c[5].toIntOrNull(),
                c[6],
                c[7].ifBlank { null },
                c[8],
            )
            lista.add(ap)
            porIcao[ap.icao] = ap
            porIata[ap.iata] = ap
        }
    }

    private fun leerPistas(
        lector: BufferedReader,
        pistasPorIcao: MutableMap<String, MutableList<Pista>>,
        descartadas: MutableList<String>,
    ) {
        lector.forEachLine { linea ->
            // icao ident_a lat_a lon_a rumbo_a_crudo ident_b lat_b lon_b rumbo_b_crudo largo ...
            val c = linea.split('\t')
            if (c.size < 11) { descartadas.add("fila corta: $linea"); return@forEachLine }
            val largo = c[9].toIntOrNull()
            if (largo == null) { descartadas.add("${c[0]}: largo ilegible \"${c[9]}\""); return@forEachLine }

            // Una pista sin rumbo por ningun lado se DESCARTA, no se sustituye.
            val cabA = cabecera(c[1], c[2], c[3], c[4])
                ?: run { descartadas.add("${c[0]}: cabecera \"${c[1]}\" sin rumbo"); return@forEachLine }
            val cabB = cabecera(c[5], c[6], c[7], c[8])
                ?: run { descartadas.add("${c[0]}: cabecera \"${c[5]}\" sin rumbo"); return@forEachLine }

            pistasPorIcao.getOrPut(c[0]) { ArrayList(2) }
                .add(Pista(c[0], cabA, cabB, largo, c[10].ifBlank { null }))
        }
    }

    /**
     * Arma una cabecera a partir de su nombre y su rumbo crudo.
     *
     * Se prefiere el rumbo crudo (`derivado`=false); sin el, se toma el que
     * dice el nombre y derivado=true. Si tampoco el nombre da un rumbo, se
     * devuelve null y quien llama la descarta. El rumbo queda en [0, 360).
     */
    private fun cabecera(ident: String, lat: String, lon: String, rumbo: String): Cabecera? {
        if (ident.isBlank()) return null
        val crudo = rumbo.toDoubleOrNull()
        val valor = crudo ?: rumboDesdeIdentificador(ident) ?: return null
        return Cabecera(
            id = ident,
            rumbo = ((valor % 360) + 360) % 360,
            rumboDerivado = crudo == null,
            lat = lat.toDoubleOrNull(),
            lon = lon.toDoubleOrNull(),
        )
    }

    /**
     * El rumbo que dice el nombre de una cabecera: su numero inicial (01 a 36)
     * por diez, o el de un punto cardinal; null si no dice ninguno.
     */
    private fun rumboDesdeIdentificador(ident: String): Double? {
        val numero = ident.takeWhile(Char::isDigit).toIntOrNull()
        if (numero != null) return if (numero in 1..36) numero * 10.0 else null
        return when (ident.trim().uppercase()) {
            "" -> 360.0; "" -> 45.0
            "" -> 90.0; "" -> 135.0
            "" -> 180.0; "" -> 225.0
            "" -> 270.0; "" -> 315.0
            "" -> 270.0; "" -> 315.0
            "" -> 225.0
            else -> null
        }
    }

    /** Aeropuerto mas cercano y su distancia en km, o null si la base esta vacia.
     *  Mira solo los que caen en una ventana de latitud (busqueda binaria sobre
     *  `porLatitud`) y la triplica mientras no haya uno mas cerca que su borde. */
    fun masCercano(lat: Double, lon: Double): Pair<Aeropuerto, Double>? {
        val porLatitud = porLatitud
        if (porLatitud.isEmpty()) return null
        // Medio ancho de la ventana, en grados de latitud.
        var ventana = 1.0
        while (true) {
            val minLat = lat - ventana
            val maxLat = lat + ventana
            // Primer indice con latitud >= minLat.
            var i = 0
            var fin = porLatitud.size
            while (i < fin) {
                val medio = (i + fin) ushr 1
                if (porLatitud[medio].lat < minLat) i = medio + 1 else fin = medio
            }
            var mejor: Aeropuerto? = null
            var mejorKm = Double.MAX_VALUE
            while (i < porLatitud.size) {
                val ap = porLatitud[i]
                if (ap.lat > maxLat) break
                val km = Geo.distanciaKm(lat, lon, ap.lat, ap.lon)
                if (km < mejorKm) { mejorKm = km; mejor = ap }
                i++
            }

            // Solo es seguro si esta mas cerca que el borde de la ventana (111,32 km por grado).
            if (mejor != null && mejorKm <= 111.32 * ventana) return mejor to mejorKm

            if (ventana >= 180.0) return mejor?.let { it to mejorKm }
            ventana *= 3.0
        }
    }

    /** Busqueda textual: por codigo exacto IATA o ICAO, o si no por prefijo de
     *  codigo o por texto contenido en nombre o ciudad. */
    fun buscar(texto: String, limite: Int = 8): List<Aeropuerto> {
        val q = texto.trim().uppercase()
        if (q.length < 2) return emptyList()
        // Camino rapido: si es un codigo exacto, devolverlo solo.
        porIata[q]?.let { return listOf(it) }
        porIcao[q]?.let { return listOf(it) }
        return lista.asSequence()
            .filter { ap ->
                ap.iata.startsWith(q) || ap.icao.startsWith(q) ||
                ap.nombre.uppercase().contains(q) ||
                ap.ciudad?.uppercase()?.contains(q) == true
            }
            .take(limite)
            .toList()
    }

    /** Devuelve el aeropuerto exacto segun IATA o ICAO, o null. */
    fun porCodigo(codigo: String): Aeropuerto? {
        val q = codigo.trim().uppercase()
        return porIata[q] ?: porIcao[q]
    }

    fun pistasDe(icao: String): List<Pista> = pistasPorIcao[icao] ?: emptyList()

    /** La base entera, en el orden del archivo. */
    fun todos(): List<Aeropuerto> = lista

    /** Los que caen dentro del rectangulo, por la misma ventana en latitud de
     *  `masCercano`. Los bordes valen dentro. */
    fun enCaja(latMin: Double, latMax: Double, lonMin: Double, lonMax: Double): List<Aeropuerto> {
        val porLatitud = porLatitud
        if (porLatitud.isEmpty()) return emptyList()
        // Primer indice con latitud >= latMin.
        var i = 0
        var fin = porLatitud.size
        while (i < fin) {
            val medio = (i + fin) ushr 1
            if (porLatitud[medio].lat < latMin) i = medio + 1 else fin = medio
        }
        val resultado = ArrayList<Aeropuerto>(16)
        while (i < porLatitud.size) {
            val ap = porLatitud[i]
            if (ap.lat > latMax) break
            if (ap.lon in lonMin..lonMax) resultado.add(ap)
            i++
        }
        return resultado
    }

    fun cantidad(): Int = lista.size

    /**
     * La cabecera del aeropuerto `icao` que mejor alinea con `rumboVerdadero`,
     * o null si ninguna entra en la tolerancia.
     *
     * Se prueban **las dos** cabeceras de cada pista y gana la mas alineada
     * entre todas las de todas las pistas.
     */
    fun cabeceraAlineada(icao: String, rumboVerdadero: Double, tolerancia: Double = 25.0): Cabecera? {
        val aeropuerto = porCodigo(icao)
        var mejor: Cabecera? = null
        var mejorDif = tolerancia
        for (pista in pistasDe(icao)) {
            for (c in listOf(pista.a, pista.b)) {
                // Un rumbo derivado del nombre se corrige por la declinacion en la
                // cabecera, o en el aeropuerto si la cabecera no trae coordenadas.
                val magnetico = if (c.rumboDerivado && aeropuerto != null) {
                    val decl = Magnetico.declinacion(
                        c.lat ?: aeropuerto.lat,
                        c.lon ?: aeropuerto.lon,
                        null,
                        System.currentTimeMillis(),
                    )
                    Magnetico.magnetico(c.rumbo, -decl)
                } else {
                    c.rumbo
                }
                val dif = diferenciaAngular(rumboVerdadero, magnetico)
                if (dif < mejorDif) {
                    mejorDif = dif
                    mejor = c
                }
            }
        }
        return mejor
    }

    /**
     * Distancia angular entre dos rumbos, en [0, 180].
     *
     * Entre un rumbo 350 y un 10 da 20: se toma modulo 360 y se gira por el
     * lado corto.
     */
    fun diferenciaAngular(a: Double, b: Double): Double {
        val dif = ((a - b) % 360.0 + 540.0) % 360.0 - 180.0
        return Math.abs(dif)
    }

    /**
     * Lectura legible de lo que cargo la ultima vez: cuantos aeropuertos y
     * pistas, y si hubo descartadas, cuantas por motivo y las tres primeras.
     */
    fun resumen(): String = buildString {
        append("${lista.size} aeropuertos · ${pistasPorIcao.values.sumOf { it.size }} pistas")
        if (descartadas.isEmpty()) return@buildString
        append("${descartadas.size} pistas descartadas (")
        // Cuenta por motivo.
        append(descartadas.groupingBy {
            when {
                "sin rumbo" in it -> "sin rumbo"
                "largo ilegible" in it -> "sin largo"
                else -> "fila mal formada"
            }
        }.eachCount().entries.joinToString(", ") { "${it.value} ${it.key}" })
        append("): ")
        append(descartadas.take(3).joinToString("; "))
        if (descartadas.size > 3) append("")
    }
}
