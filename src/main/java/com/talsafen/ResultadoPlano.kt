package com.talsafen

/** Cómo terminó la carga del plano. */
enum class ResultadoPlano {
    LISTO,
    SIN_DATOS,
    FUENTE_CAIDA,
    SIN_CONEXION,
    ERROR
}
