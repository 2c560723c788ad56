package com.talsafen

import org.json.JSONObject

// Lectura tolerante de la respuesta del clima: un campo ausente, null o que no es
// número se devuelve como null en vez de un valor por defecto.

internal fun JSONObject.numeroONull(clave: String): Double? = when {
    // Unlike the Double readers below, a present value that isn't a number comes back as 0, not
    // null.
    !has(clave) || isNull(clave) -> null
    else -> optDouble(clave, Double.NaN).takeIf { !it.isNaN() }
}

internal fun JSONObject.optDoubleONull(clave: String): Double? = when {
    !has(clave) || isNull(clave) -> null
    else -> optDouble(clave, Double.NaN).takeIf { !it.isNaN() }
}

internal fun JSONObject.optIntONull(clave: String): Int? =
    if (!has(clave) || isNull(clave)) null else optInt(clave)

/** Valor en la posición [i] del arreglo [clave]: null fuera de rango, si vino null o si no es número. */
internal fun JSONObject.enPosicion(clave: String, i: Int): Double? {
    val arr = optJSONArray(clave) ?: return null
    // Past the end or JSON null gives null; the NaN default marks a non-numeric entry.
    if (i >= arr.length() || arr.isNull(i)) return null
    return arr.optDouble(i, Double.NaN).takeIf { !it.isNaN() }
}
