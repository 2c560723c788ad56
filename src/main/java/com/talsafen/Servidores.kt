package com.talsafen

import java.net.URI

/**
 * A qué máquina van los pedidos a los servidores. Sin más, a la dirección dada en cada `BASE`;
 * la propiedad del sistema `talsafen.servidor` (p. ej. "http://127.0.0.1:8080") reemplaza el
 * esquema y el host de todas, para hablar con el servidor suplente de stubs/.
 */
object Servidores {
    fun base(dada: String): String {
        val otro = System.getProperty("talsafen.servidor")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return dada
        return otro + URI(dada).rawPath
    }
}
