/*
 * Reads mundo.mapa once into per-layer lists of Tramo, each holding its raw integer coordinates
 * and bounding box. cargar must run before de or resumen return data. The lock, the repeated check
 * and the volatile fields let several threads call cargar while only one parses.
 */
package com.talsafen

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Líneas del mundo leídas de mundo.mapa, agrupadas por capa: costa, ríos,
 * lagos, fronteras y zonas urbanas.
 */
object MapaMundo {

    @Volatile
    var cargado = false
        private set

    @Volatile
    private var capas: Map<Int, List<Tramo>> = emptyMap()

    @Volatile
    var puntos = 0
        private set

    /**
     * Checks once without the lock for the fast path, then again inside it so two waiting threads
     * do not both parse the file.
     */
    fun cargar(contexto: Context, forzar: Boolean = false) {
        if (cargado && !forzar) return
        synchronized(this) {
            if (cargado && !forzar) return

            val porCapa = HashMap<Int, MutableList<Tramo>>(8)
            var total = 0
            val bytes = Datos.abrir(contexto, "mundo.mapa").use { it.readBytes() }
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

            // The header is four signature bytes, one version byte and one layer-count byte,
            // followed by each layer's id byte and int segment count.
            val cabecera = ByteArray(4)
            b.get(cabecera)
            check(String(cabecera) == "MAPA") { "mundo.mapa: firma inválida" }
            val version = b.get().toInt()
            check(version == 1) { "mundo.mapa: versión $version desconocida" }
            val cantidadCapas = b.get().toInt()
            repeat(cantidadCapas) {
                val capa = b.get().toInt()
                val cantidad = b.int
                val lista = ArrayList<Tramo>(cantidad)
                repeat(cantidad) {
                    // The point count is an unsigned 16-bit value, so a stored short of -1 becomes
                    // 65535 points.
                    val tamaño = b.short.toInt() and 0xFFFF
                    val lons = IntArray(tamaño)
                    val lats = IntArray(tamaño)
                    // The bounds are tracked in the file's raw int units while reading, so the
                    // points are not scanned a second time.
                    var minLon = Int.MAX_VALUE; var maxLon = Int.MIN_VALUE
                    var minLat = Int.MAX_VALUE; var maxLat = Int.MIN_VALUE
                    for (j in 0 until tamaño) {
                        val lo = b.int
                        val la = b.int
                        lons[j] = lo; lats[j] = la
                        if (lo < minLon) minLon = lo
                        if (lo > maxLon) maxLon = lo
                        if (la < minLat) minLat = la
                        if (la > maxLat) maxLat = la
                    }
                    lista += Tramo(lons, lats, minLon, minLat, maxLon, maxLat)
                    total += tamaño
                }
                // If a layer id appears twice, the later list replaces the earlier one.
                porCapa[capa] = lista
            }
            // Con 100 mil puntos o menos el archivo se considera incompleto.
            check(total > 100_000) { "mundo.mapa incompleto: sólo $total puntos" }
            // The fields change only after the point-count check passes, so a failed reload keeps
            // the previous layers.
            capas = porCapa
            puntos = total
            cargado = true
        }
    }

    /** Tramos de una capa (COSTA, RIOS, LAGOS, FRONTERAS o URBANO). */
    fun de(capa: Int): List<Tramo> = capas[capa] ?: emptyList()

    const val COSTA = 1
    const val RIOS = 2
    const val LAGOS = 3
    const val FRONTERAS = 4
    const val URBANO = 5

    fun resumen(): String = if (!cargado) "sin cargar"
    else "$puntos puntos en ${capas.values.sumOf { it.size }} tramos"
}
