package com.talsafen

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

// Qué pasa si cierran la app con el viaje a medio preparar: el guardado.
/** Guarda los tramos del viaje (o lo borra). Cada llamada sustituye el anterior. */
object Guardado {

    /**
     * borrar clears this whole preferences file, not only K_VIAJE.
     */
    private const val ARCHIVO = "talsafen"
    private const val K_VIAJE = "viaje"

    /** Guarda los tramos del viaje. Cada llamada sustituye el anterior. */
    fun guardar(contexto: Context, tramos: List<Vuelo>) {
        val filas = JSONArray()
        for (tramo in tramos) {
            filas.put(
                JSONObject().apply {
                    put("origen", tramo.origen.icao)
                    put("destino", tramo.destino.icao)
                    // Only the instant is kept. On recovery, the zones are rebuilt from each
                    // airport's huso.
                    put("salida", tramo.salida.toInstant().toEpochMilli())
                    put("llegada", tramo.llegada.toInstant().toEpochMilli())
                    // JSONObject.NULL keeps the key present, and recuperar tests for it with
                    // isNull.
                    put("numero", tramo.numero ?: JSONObject.NULL)
                    put("asiento", tramo.asiento ?: JSONObject.NULL)
                }
            )
        }
        // apply() writes asynchronously and replaces the whole list. An empty list is stored as
        // "[]".
        contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .edit()
            .putString(K_VIAJE, filas.toString())
            .apply()
    }

    /** Borra lo guardado. */
    fun borrar(contexto: Context) {
        contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Qué se recuperó y qué se pasó por alto. */
    data class Recuperado(val tramos: List<Vuelo>, val problemas: List<String>) {
        val hayAlgo: Boolean get() = tramos.isNotEmpty()
    }

    /**
     * Reconstruye los tramos guardados. Quien los llama decide qué hacer con
     * lo bueno y qué decir de lo malo — esta función solo cuenta la verdad.
     */
    fun recuperar(contexto: Context): Recuperado {
        // When nothing has been saved yet, the result is empty with no problems.
        val guardado = contexto.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
            .getString(K_VIAJE, null) ?: return Recuperado(emptyList(), emptyList())

        val tramos = mutableListOf<Vuelo>()
        val problemas = mutableListOf<String>()
        val hoy = LocalDate.now()

        // Only a failure to parse the whole array lands here. Bad entries inside it are handled
        // one by one below.
        val filas = try {
            JSONArray(guardado)
        } catch (e: Exception) {
            // Guardado ilegible: se borra y se avisa.
            borrar(contexto)
            return Recuperado(emptyList(), listOf(Textos.de(R.string.guardado_ilegible)))
        }

        for (i in 0 until filas.length()) {
            // Entries that are not objects are skipped without any problem message.
            val f = filas.optJSONObject(i) ?: continue
            val icaoOrigen = f.optString("origen").takeIf { it.isNotBlank() }
            val icaoDestino = f.optString("destino").takeIf { it.isNotBlank() }
            // 0 marks a missing or non-numeric time, so an instant of exactly 0 counts as
            // incomplete.
            val salidaMs = f.optLong("salida", 0L)
            val llegadaMs = f.optLong("llegada", 0L)

            if (icaoOrigen == null || icaoDestino == null || salidaMs == 0L || llegadaMs == 0L) {
                problemas.add("Un tramo guardado estaba incompleto.")
                continue
            }
            val origen = Aeropuertos.porCodigo(icaoOrigen)
            if (origen == null) {
                problemas.add("No encuentro el aeropuerto $icaoOrigen.")
                continue
            }
            val destino = Aeropuertos.porCodigo(icaoDestino)
            if (destino == null) {
                problemas.add("No encuentro el aeropuerto $icaoDestino.")
                continue
            }
            val zonaSalida = zonaDe(origen.huso)
            if (zonaSalida == null) {
                problemas.add("No reconozco el huso de ${origen.iata}.")
                continue
            }
            val zonaLlegada = zonaDe(destino.huso)
            if (zonaLlegada == null) {
                problemas.add("No reconozco el huso de ${destino.iata}.")
                continue
            }

            val tramo = Vuelo(
                origen = origen,
                destino = destino,
                salida = ZonedDateTime.ofInstant(Instant.ofEpochMilli(salidaMs), zonaSalida),
                llegada = ZonedDateTime.ofInstant(Instant.ofEpochMilli(llegadaMs), zonaLlegada),
                numero = if (f.isNull("numero")) null else f.optString("numero").takeIf { it.isNotBlank() },
                asiento = if (f.isNull("asiento")) null else f.optString("asiento").takeIf { it.isNotBlank() },
            )

            // Margen: de un año atrás a dos adelante. Si la salida cae fuera,
            // el tramo no se recupera y se avisa.
            val dia = tramo.salida.toLocalDate()
            // Both bounds are inclusive: a departure exactly one year back or two years ahead is
            // kept. The day is taken in the origin's zone, while hoy uses the device zone.
            if (dia.isBefore(hoy.minusYears(1)) || dia.isAfter(hoy.plusYears(2))) {
                problemas.add(Textos.de(R.string.guardado_fecha_mala, dia.toString()))
                continue
            }
            tramos.add(tramo)
        }

        // Sorting by instant orders legs across different zones correctly. The saved order is not
        // kept.
        tramos.sortBy { it.salida.toInstant() }

        // Si al final no quedó nada útil, borramos el guardado: así el aviso
        // se dice una vez y no se repite en cada arranque.
        if (tramos.isEmpty() && problemas.isNotEmpty()) borrar(contexto)

        // When some legs were recovered, the save is kept, so its problems are reported again on
        // the next recovery.
        return Recuperado(tramos, problemas)
    }

    /**
     * ZoneId.of throws on an unknown or malformed id. Returning null lets the loop skip that leg.
     */
    private fun zonaDe(idHuso: String): ZoneId? =
        try { ZoneId.of(idHuso) } catch (e: Exception) { null }
}

/**
 * Prefers the leg in progress, then the next upcoming one, otherwise the last.
 */
fun List<Vuelo>.tramoActivo(ahora: Instant): Vuelo? {
    if (isEmpty()) return null
    return firstOrNull { ahora >= it.salida.toInstant() && ahora <= it.llegada.toInstant() }
        ?: firstOrNull { ahora < it.salida.toInstant() }
        ?: last()
}
