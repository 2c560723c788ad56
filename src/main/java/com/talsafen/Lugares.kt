package com.talsafen

import android.content.Context
import kotlin.math.abs

/**
 * Catálogo de poblaciones leído de lugares.tsv, cargado bajo demanda.
 *
 * Se mantiene una lista ordenada por latitud; cada consulta busca el
 * comienzo de la franja de latitudes con una búsqueda binaria.
 *
 *   - [masCercano]: el lugar más cercano a menos de [RADIO_MAXIMO_KM].
 *   - [porLaVentanilla]: hasta 6 poblaciones hacia un lado del avión; dentro
 *     de cada franja de 25 km se quedan las más grandes.
 *   - [enCaja]: las poblaciones de una caja, de más a menos pobladas.
 */
object Lugares {

    const val RADIO_MAXIMO_KM = 250.0

    @Volatile
    var cargado = false
        private set

    @Volatile
    private var lista: List<Lugar> = emptyList()

    @Volatile
    private var descartados: List<String> = emptyList()

    fun cargar(contexto: Context, forzar: Boolean = false) {
        // Fast path without the lock. The check repeats inside synchronized so concurrent callers
        // load only once, unless forzar is set.
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return

            val nuevos = ArrayList<Lugar>(70000)
            val motivos = mutableListOf<String>()

            Datos.abrir(contexto, "lugares.tsv").bufferedReader().useLines { lineas ->
                for (linea in lineas) {
                    val c = linea.split('\t')
                    if (c.size < 5) {
                        motivos += "fila corta"
                        continue
                    }
                    val lat = c[1].toDoubleOrNull()
                    val lon = c[2].toDoubleOrNull()
                    if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180) {
                        motivos += c[0] + ": coordenadas ilegibles"
                        continue
                    }
                    // An unreadable population becomes 0, and the place is still kept.
                    nuevos += Lugar(c[0], lat, lon, c[3], c[4].toLongOrNull() ?: 0L)
                }
            }
            // Throwing here keeps the previous list and cargado unchanged.
            if (nuevos.isEmpty()) throw IllegalStateException("lugares.tsv vacío o ilegible")
            // Sorting by latitude is the invariant primeraDesde and every query rely on.
            if (nuevos.size > 1) nuevos.sortBy { it.lat }
            lista = nuevos
            descartados = motivos
            // Set last so any reader that sees cargado already sees the new lista and descartados.
            cargado = true
        }
    }

    /**
     * Returns the first index whose lat is >= desde, or en.size if there is none. Needs en sorted
     * by lat.
     */
    private fun primeraDesde(en: List<Lugar>, desde: Double): Int {
        var izquierda = 0
        var derecha = en.size
        while (izquierda < derecha) {
            // ushr 1 keeps the midpoint correct even if the sum overflows into the sign bit.
            val medio = (izquierda + derecha) ushr 1
            if (en[medio].lat < desde) izquierda = medio + 1 else derecha = medio
        }
        return izquierda
    }

    /**
     * El lugar más cercano al punto (lat, lon) dentro de [radioKm], o null si
     * no hay ninguno en ese radio.
     */
    fun masCercano(lat: Double, lon: Double, radioKm: Double = RADIO_MAXIMO_KM): LugarCerca? {
        // Local copy, so a reload during the scan can't swap the list midway.
        val lista = this.lista
        // About 111.32 km per degree of latitude, so 250 km gives about 2.25°. Only latitude is
        // bounded; the distance check filters longitude.
        val margenLat = radioKm / 111.32
        var mejor: Lugar? = null
        // Starting at radioKm means only places strictly inside the radius win. One exactly at
        // radioKm returns null.
        var mejorKm = radioKm
        var i = primeraDesde(lista, lat - margenLat)
        while (i < lista.size) {
            val l = lista[i]
            if (l.lat > lat + margenLat) break
            val km = Geo.distanciaKm(lat, lon, l.lat, l.lon)
            if (km < mejorKm) {
                mejorKm = km
                mejor = l
            }
            i++
        }
        val m = mejor ?: return null
        return LugarCerca(m, mejorKm, Geo.rumboInicial(lat, lon, m.lat, m.lon))
    }

    /**
     * Hasta [cuantos] poblaciones dentro de [radioKm] y a no más de
     * [aperturaGrados] del rumbo [rumbo] desplazado [lado] grados.
     */
    fun porLaVentanilla(
        lat: Double, lon: Double, rumbo: Double, lado: Int,
        radioKm: Double = RADIO_MAXIMO_KM,
        aperturaGrados: Double = 60.0,
        cuantos: Int = 6
    ): List<LugarCerca> {
        val lista = this.lista
        val margenLat = radioKm / 111.32
        // The +360 keeps the result positive. For example, rumbo 350 and lado 90 give 800 % 360 =
        // 80.
        val rumboLado = (rumbo + lado + 360.0) % 360.0
        // Se descartan los poblados a menos de 1 km, justo debajo del avión.
        val distanciaMinimaKm = 1.0
        val candidatos = ArrayList<LugarCerca>(64)
        var i = primeraDesde(lista, lat - margenLat)
        while (i < lista.size) {
            val l = lista[i]
            i++
            if (l.lat > lat + margenLat) break
            val km = Geo.distanciaKm(lat, lon, l.lat, l.lon)
            if (km <= radioKm && km >= distanciaMinimaKm) {
                val rm = Geo.rumboInicial(lat, lon, l.lat, l.lon)
                if (Aeropuertos.diferenciaAngular(rm, rumboLado) <= aperturaGrados) {
                    candidatos += LugarCerca(l, km, rm)
                }
            }
        }
        // Sorting by distance first makes take(tope) keep the nearest ones.
        candidatos.sortBy { it.distanciaKm }
        // Se elige entre el triple de lo pedido: dentro de cada franja de
        // 25 km gana el más poblado.
        val tope = cuantos * 3
        // Bands are distance / 25 truncated, so 30 km falls in band 1. With cuantos = 6, the 18
        // nearest are reordered by band, then largest population first.
        return candidatos.take(tope)
            .sortedWith(compareBy({ (it.distanciaKm / 25).toInt() }, { -it.lugar.poblacion }))
            .take(cuantos)
    }

    /**
     * Los poblados de la caja que llegan a [poblacionMinima], de más a menos
     * poblados, hasta [cuantos].
     */
    fun enCaja(
        latMin: Double, latMax: Double, lonMin: Double, lonMax: Double,
        poblacionMinima: Long,
        cuantos: Int = 60
    ): List<Lugar> {
        val lista = this.lista
        if (lista.isEmpty()) return emptyList()
        val elegidos = ArrayList<Lugar>(64)
        var i = primeraDesde(lista, latMin)
        while (i < lista.size) {
            val l = lista[i]
            if (l.lat > latMax) break
            if (l.poblacion >= poblacionMinima && l.lon >= lonMin && l.lon <= lonMax) elegidos += l
            i++
        }
        if (elegidos.size > 1) elegidos.sortByDescending { it.poblacion }
        return if (elegidos.size <= cuantos) elegidos else elegidos.subList(0, cuantos)
    }

    fun cantidad(): Int = lista.size

    fun resumen(): String {
        val base = "${lista.size} lugares"
        return if (descartados.isEmpty()) base else "$base · ${descartados.size} descartados"
    }
}
