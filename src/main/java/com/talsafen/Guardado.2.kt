package com.talsafen

import java.time.Instant

/**
 * Prefers the leg in progress, then the next upcoming one, otherwise the last.
 */
fun List<Vuelo>.tramoActivo(ahora: Instant): Vuelo? {
    if (isEmpty()) return null
    return firstOrNull { ahora >= it.salida.toInstant() && ahora <= it.llegada.toInstant() }
        ?: firstOrNull { ahora < it.salida.toInstant() }
        ?: last()
}
