package com.talsafen

import android.content.Context
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepara el vuelo ANTES del despegue: baja todo lo que se necesita en
 * vuelo mientras hay red, para no depender de ella después.
 *
 * Cada paso tiene su estado: la pantalla de preparar muestra el progreso
 * y, sobre todo, qué NO pudo bajarse.
 */
object Preparar {

    /** Avance de la preparación para pintarlo en la pantalla. */
    data class Marcha(
        val pasos: List<Paso>,
        val terminado: Boolean = false,
    ) {
        /** ¿Se puede despegar ya? (clima es lo imprescindible). */
        val listoParaVolar: Boolean
            get() = terminado &&
                pasos.first { it.clave == "clima" }.estado == Estado.LISTO

        /**
         * A plano with no data maps to FALLO, so it counts here too, alongside network failures.
         */
        val algoFallo: Boolean
            get() = pasos.any { it.estado == Estado.FALLO || it.estado == Estado.SIN_RED }
    }

    data class Paso(
        val clave: String,
        val estado: Estado = Estado.ESPERANDO,
        val detalle: String? = null,
    )

    enum class Estado { ESPERANDO, YENDO, LISTO, FALLO, SIN_RED }

    /** Corre todo en IO y va informando el avance con [alAvanzar]. */
    suspend fun deVuelo(
        contexto: Context, vuelo: Vuelo,
        alAvanzar: (Marcha) -> Unit,
    ): Marcha = withContext(Dispatchers.IO) {
        var pasos = listOf(
            Paso("clima"), Paso("nubes"),
            Paso("plano_origen"), Paso("plano_destino"), Paso("datos"),
        )
        // Rebuilds the whole list and reports it at once; all these intermediate reports have
        // terminado false.
        fun poner(clave: String, estado: Estado, detalle: String? = null) {
            // A key that matches no step leaves the list unchanged, yet the report is still sent.
            pasos = pasos.map { if (it.clave == clave) it.copy(estado = estado, detalle = detalle) else it }
            alAvanzar(Marcha(pasos))
        }

        // 1) Pronóstico de la ruta
        poner("clima", Estado.YENDO)
        // An exception becomes null so one failed step never stops the later ones; any cause then
        // shows as SIN_RED.
        val paquete = try {
            Clima.bajar(contexto, vuelo)
        } catch (e: Exception) {
            Registro.anotar("preparar", "clima: ${e.javaClass.simpleName}")
            null
        }
        if (paquete != null) {
            // If generadoUtc is not an ISO-8601 instant, the raw text is shown instead of the
            // formatted time.
            val cuando = try {
                RELOJ.format(Instant.parse(paquete.generadoUtc))
            } catch (e: Exception) {
                paquete.generadoUtc
            }
            poner("clima", Estado.LISTO, Textos.de(R.string.prep_clima_ok, paquete.ruta.size, cuando))
        } else {
            poner("clima", Estado.SIN_RED)
        }

        // 2) Imagen de nubes (o de precipitación)
        poner("nubes", Estado.YENDO)
        val vista = try {
            Nubes.bajar(contexto, vuelo)
        } catch (e: Exception) {
            Registro.anotar("preparar", "nubes: ${e.javaClass.simpleName}")
            null
        }
        if (vista != null) {
            val cuando = try {
                RELOJ.format(Instant.parse(vista.horaUtc))
            } catch (e: Exception) {
                vista.horaUtc
            }
            poner("nubes", Estado.LISTO, Textos.de(
                if (vista.esPrecipitacion) R.string.prep_nubes_imerg else R.string.prep_nubes_goes, cuando))
        } else {
            poner("nubes", Estado.SIN_RED)
        }

        // 3) & 4) Plano de los dos extremos
        for ((clave, aero) in listOf("plano_origen" to vuelo.origen, "plano_destino" to vuelo.destino)) {
            poner(clave, Estado.YENDO)
            when (val res = try {
                Planos.bajar(contexto, aero, soloConWifi = false)
            } catch (e: Exception) {
                // Turning the exception into ERROR sends it to the else branch, so it shows as
                // FALLO, not SIN_RED.
                ResultadoPlano.ERROR
            }) {
                ResultadoPlano.LISTO ->
                    poner(clave, Estado.LISTO, Textos.de(R.string.prep_plano_ok, aero.iata))
                ResultadoPlano.SIN_DATOS ->
                    // no es fallo de red: ahí no hay plano
                    poner(clave, Estado.FALLO, Textos.de(R.string.prep_plano_sin_datos, aero.iata))
                ResultadoPlano.SIN_CONEXION ->
                    poner(clave, Estado.SIN_RED)
                else ->
                    poner(clave, Estado.FALLO)
            }
        }

        // 5) Datos actualizados de aeropuertos/lugares
        poner("datos", Estado.YENDO)
        // Three cases follow: a negative value means failure, 0 means up to date, and a positive
        // value is the count of new records.
        val nuevos = try {
            Datos.actualizar(contexto)
        } catch (e: Exception) {
            -1
        }
        // Si trajo datos nuevos, fuerza el recargue de los catálogos en memoria
        // para que la UI/planificador vean la versión recién bajada.
        if (nuevos > 0) {
            // Catalogues are reloaded only when something new arrived; forzar skips the
            // already-loaded check.
            Aeropuertos.cargar(contexto, forzar = true)
            Lugares.cargar(contexto, forzar = true)
            MapaMundo.cargar(contexto, forzar = true)
            EspacioAereo.cargar(contexto, forzar = true)
            Husos.cargar(contexto, forzar = true)
            Geografia.cargar(contexto, forzar = true)
        }
        when {
            nuevos > 0 -> poner("datos", Estado.LISTO, Textos.de(R.string.prep_datos_nuevos, nuevos))
            nuevos == 0 -> poner("datos", Estado.LISTO, Textos.de(R.string.prep_datos_al_dia))
            else -> poner("datos", Estado.SIN_RED)
        }

        // Only this final report has terminado true, so listoParaVolar is false before it.
        Marcha(pasos, terminado = true).also {
            Registro.anotar("preparar", "${vuelo.origen.iata}→${vuelo.destino.iata} · " +
                    pasos.joinToString(" · ") { "${it.clave}=${it.estado}" })
            alAvanzar(it)
        }
    }

    /**
     * The zone is fixed to UTC, so shown times match the UTC source and not the device zone.
     */
    private val RELOJ: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneOffset.UTC)
}
