package com.talsafen

import androidx.compose.ui.graphics.Color

/** Colores de la interfaz. */
data class Paleta(
    val fondo: Color,
    val superficie: Color,
    val borde: Color,
    val texto: Color,
    val texto2: Color,
    val acento: Color,
    val alerta: Color,
)

/** De día: claro, sobre bruma. */
val DIA = Paleta(
    fondo = Color(0xFFDCE9F2),
    superficie = Color(0xFFF4F8FB),
    borde = Color(0xFFB4C4D2),
    texto = Color(0xFF14202C),
    texto2 = Color(0xFF4A5A6A),
    acento = Color(0xFFFF9E3D),
    alerta = Color(0xFFC62828),
)

/** De noche: oscuro, sobre fondo_noche. */
val NOCHE = Paleta(
    fondo = Color(0xFF05070D),
    superficie = Color(0xFF111723),
    borde = Color(0xFF2A3346),
    texto = Color(0xFFE8EDF5),
    texto2 = Color(0xFF8A97AC),
    acento = Color(0xFFFF9E3D),
    alerta = Color(0xFFFF6B6B),
)
