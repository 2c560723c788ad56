package com.talsafen

/**
 * Una región del mapa.
 *
 * @param id Clave de la región.
 * @param nombre Nombre visible.
 * @param oceanico true si es una región oceánica.
 * @param minLon/minLat/maxLon/maxLat Caja envolvente de la región.
 * @param anillos Anillos del polígono, cada uno con sus coordenadas en enteros.
 */
class Region(
    val id: String,
    val nombre: String,
    val oceanico: Boolean,
    val minLon: Int,
    val minLat: Int,
    val maxLon: Int,
    val maxLat: Int,
    val anillos: Array<IntArray>,
)
