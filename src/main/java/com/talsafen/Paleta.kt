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
