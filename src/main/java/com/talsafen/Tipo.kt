package com.talsafen

import androidx.compose.ui.unit.sp

/**
 * Escala tipográfica de la app, en sp para que siga el tamaño de letra
 * del sistema.
 */
object Tipo {
    val gigante = 44.sp
    val grande = 28.sp
    val titulo = 20.sp
    val cuerpo = 15.sp
    /**
     * Fractional sizes are allowed; this one sits between cuerpo and rotulo.
     */
    val chico = 12.5.sp
    val rotulo = 10.sp
}
