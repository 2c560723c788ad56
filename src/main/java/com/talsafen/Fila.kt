package com.talsafen

/**
 * File-private. Equality compares all three fields.
 */
private data class Fila(val anguloId: Int, val km: Int, val ejemploId: Int)
