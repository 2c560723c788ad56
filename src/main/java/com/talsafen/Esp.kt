package com.talsafen

import androidx.compose.ui.unit.dp

/** Pasos de espaciado del proyecto. */
object Esp {
    // Each name counts multiples of 4 dp: seis is 6 × 4 = 24.
    val uno = 4.dp
    val dos = 8.dp
    val tres = 12.dp
    val cuatro = 16.dp
    val seis = 24.dp
    val ocho = 32.dp
}
