package com.talsafen

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.time.Instant

class MainActivity : ComponentActivity() {

    /** Pantallas de la app. */
    private enum class Pantallas { PRINCIPAL, VIAJE, EDITAR, AVIONICA, DATOS, CLIMA, EXPLICACION, AVION_QUE_VEO, BITACORA, PREPARAR }

    private lateinit var ubicacion: Ubicacion
    private lateinit var satelites: Satelites
    private lateinit var fuerzas: Fuerzas
    private lateinit var brujula: Brujula

    private var posicion by mutableStateOf<Posicion?>(null)
    private var cielo by mutableStateOf<Cielo?>(null)
    private var carga by mutableStateOf<Fuerzas.Carga?>(null)
    private var aguja by mutableStateOf<Brujula.Lectura?>(null)
    private var hayPermiso by mutableStateOf(false)

    // --- el viaje: guardado y recordado entre reinicios ---
    private var tramos by mutableStateOf<List<Vuelo>>(emptyList())
    private var problemaVuelo by mutableStateOf<String?>(null)
    private var baseLista by mutableStateOf(false)

    /** Lo que se ha podido cargar, como texto, para la ventana de bienvenida. */
    private var pasosArranque by mutableStateOf<List<String>>(emptyList())

    /** Mientras está visible, se muestra la ventana de bienvenida por encima de todo. */
    private var arranqueVisible by mutableStateOf(true)

    /** Sube cada vez que se terminan de cargar los datos en memoria, para que la pantalla se rehaga y coja lo nuevo. */
    private var versionDatos by mutableIntStateOf(0)

    private var pantalla by mutableStateOf(Pantallas.PRINCIPAL)

    /**
     * Qué tramo se está editando, por su índice en la lista. `null` y pantalla EDITAR
     * significa modo «añadir un tramo nuevo»: así la pantalla de edición sabe en qué modo
     * está sin necesidad de un parámetro extra.
     */
    private var editando by mutableStateOf<Int?>(null)

    /** Tramo enseñado en la pantalla de preparación; `null` significa que no se está preparando ninguno. */
    private var preparando by mutableStateOf<Vuelo?>(null)
    private var viendoRegistro by mutableStateOf(false)

    /**
     * Registration has to happen during construction, before the activity is started, which is why
     * this is a property initializer.
     */
    private val pedirPermiso = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { concedidos ->
        hayPermiso = concedidos[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (hayPermiso) {
            ubicacion.encender()
            satelites.encender()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        ubicacion = Ubicacion(this).apply {
            // The leg is looked up on every fix from the current `tramos`. It falls back to the
            // first leg, so logging continues even outside any leg's time window.
            alCambiar = {
                posicion = it
                // cada posición recibida se acumula en la bitácora del tramo activo
                val vuelo = tramos.tramoActivo(Instant.now()) ?: tramos.firstOrNull()
                Bitacora.acumular(applicationContext, it, vuelo)
                Hitos.revisar(applicationContext, it)
                // …y se anota en el grabador junto con el cielo
                Grabador.anotar(it, cielo)
            }
        }
        satelites = Satelites(this).apply { alCambiar = { cielo = it } }
        fuerzas = Fuerzas(this).apply { alCambiar = { carga = it } }
        brujula = Brujula(this).apply { alCambiar = { aguja = it } }
        // This is read before the first `onResume`, so the sensors start there without any prompt
        // if permission was granted earlier.
        hayPermiso = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // These run on the main thread before the loader thread starts. Registro is initialised
        // before the first `anotar`.
        Textos.iniciar(applicationContext)
        Registro.iniciar(applicationContext)
        Unidades.cargar(applicationContext)
        Radioayudas.cargarPreferencia(applicationContext)
        Registro.anotar("permiso", "GPS al arrancar: " + if (hayPermiso) "concedido" else "falta")

        // Las bases se cargan en un hilo aparte para no congelar el arranque.
        Thread {
          try {
            // Cada base, cronometrada. Si falla, queda anotado cuál.
            fun cargarBase(nombre: String, cargar: () -> Unit, listo: () -> String = { "" }) {
                val t = System.currentTimeMillis()
                try {
                    cargar()
                    Registro.anotar("base", "$nombre en ${System.currentTimeMillis() - t} ms")
                    // A failing summary only drops its welcome line. The base still counts as
                    // loaded.
                    val nota = try { listo() } catch (e: Exception) { "" }
                    // A new list is assigned, not mutated in place, so the state change is
                    // observed by the welcome screen.
                    if (nota.isNotEmpty()) pasosArranque = pasosArranque + nota
                } catch (e: Throwable) {
                    Registro.anotar("base", "FALLO $nombre: ${e.javaClass.simpleName} ${e.message}")
                }
            }
            // Cada base por su lado: una que falle no tira abajo las demás.
            cargarBase("aeropuertos",   { Aeropuertos.cargar(applicationContext) }, { "${Unidades.miles(Aeropuertos.cantidad())} aeropuertos" })
            Registro.anotar("base", Aeropuertos.resumen())
            cargarBase("lugares",       { Lugares.cargar(applicationContext) },     { "${Unidades.miles(Lugares.cantidad())} lugares" })
            cargarBase("mapa",          { MapaMundo.cargar(applicationContext) },   { "${Unidades.miles(MapaMundo.puntos)} puntos de mapa" })
            cargarBase("espacio",       { EspacioAereo.cargar(applicationContext) }, { EspacioAereo.resumen() })
            cargarBase("radioayudas",   { Radioayudas.cargar(applicationContext) }, { "${Unidades.miles(Radioayudas.cantidad())} radioayudas" })
            cargarBase("husos",         { Husos.cargar(applicationContext) },       { Husos.resumen() })
            cargarBase("geografia",     { Geografia.cargar(applicationContext) },   { Geografia.resumen() })
            // Hitos and Bitacora are not wrapped by `cargarBase`. An exception here jumps to the
            // outer catch, which skips trip recovery and the update and only sets `baseLista`.
            Hitos.cargar(applicationContext)
            Bitacora.cargar(applicationContext)
            Registro.anotar("base", Geografia.resumen())
            Registro.anotar("base",
                "cargadas: aeropuertos=${Aeropuertos.cargado} lugares=${Lugares.cargado} " +
                "mapa=${MapaMundo.cargado} espacio=${EspacioAereo.cargado} " +
                "husos=${Husos.cargado} geografia=${Geografia.cargado}")
            val recuperado = Guardado.recuperar(applicationContext)
            tramos = recuperado.tramos
            // Si el viaje no se ha podido entender, se avisa; sin fingir que todo fue bien.
            problemaVuelo = recuperado.problemas.firstOrNull()
            recuperado.problemas.forEach { Registro.anotar("viaje", "PROBLEMA: $it") }
            Registro.anotar("viaje", "recuperados ${recuperado.tramos.size} tramos" +
                recuperado.tramos.joinToString("") { " · ${it.origen.iata}→${it.destino.iata} ${it.salida.toLocalDate()}" })
            // This is set after `tramos` is assigned, so screens gated on it see the recovered
            // trip. It is also set before the plan downloads and the data update, so the UI does
            // not wait for either.
            baseLista = true

            // Planos de cada origen y cada destino del viaje.
            Planos.precargar(applicationContext)
            // An airport that is both a destination and the next origin is added once. Insertion
            // order follows the trip.
            val aeropuertos = linkedSetOf<Aeropuerto>()
            for (v in recuperado.tramos) { aeropuertos.add(v.origen); aeropuertos.add(v.destino) }
            // Y también el del aeropuerto más cercano, si está cerca.
            posicion?.let { p ->
                if (Aeropuertos.cargado) Aeropuertos.masCercano(p.lat, p.lon)?.let { (a, d) -> if (d < 40.0) aeropuertos.add(a) }
            }
            // Sin conexión no merece la pena intentar el resto.
            for (a in aeropuertos) {
                // The airport nearest the current position is only included if `posicion` was
                // already known when this line ran.
                val r = Planos.bajar(applicationContext, a, true)
                // The first offline result stops the loop, so the remaining airports are not
                // attempted in this run.
                if (r == ResultadoPlano.SIN_CONEXION) { Registro.anotar("planos", "sin wifi: se dejan para despues"); break }
            }

            // --- Actualizar los datos en segundo plano, y recargarlos SIN cerrar la app ---
            // Si llega algo nuevo, se vuelve a leer en esta misma ejecución.
            try {
                Registro.anotar("datos", "en uso: " + Datos.nombresEnElApk(applicationContext)
                    .joinToString(" · ") { "$it ${Datos.origen(applicationContext, it)}" })
                val actualizadas = Datos.actualizar(applicationContext)
                // The bases are only reloaded from disk when the update reports at least one
                // changed file.
                if (actualizadas > 0) {
                    // Se recargan en memoria desde lo que la actualización acaba de dejar.
                    Aeropuertos.cargar(applicationContext, forzar = true)
                    Lugares.cargar(applicationContext, forzar = true)
                    MapaMundo.cargar(applicationContext, forzar = true)
                    EspacioAereo.cargar(applicationContext, forzar = true)
                    Radioayudas.cargar(applicationContext, forzar = true)
                    Husos.cargar(applicationContext, forzar = true)
                    Geografia.cargar(applicationContext, forzar = true)
                    Registro.anotar("datos", "recargado en memoria · " +
                        "${Aeropuertos.resumen()} · ${Lugares.resumen()}")
                    // This is incremented after every reload. `key(versionDatos)` then discards
                    // and rebuilds the whole screen tree with the new data.
                    versionDatos++   // la pantalla se rehace y ya muestra los datos nuevos
                }
            } catch (e: Exception) {
                // Only Exceptions stop here. Errors reach the outer catch.
                Registro.anotar("datos", "actualización abortada: ${e.javaClass.simpleName} ${e.message}")
            }
          } catch (e: Throwable) {
            Registro.anotar("base", "FALLO AL CARGAR: ${e.javaClass.simpleName} ${e.message}")
            // Without this, the screens gated on `baseLista` would never open after a failure.
            baseLista = true   // que se vea la app aunque falle la base: mejor que quedarse colgado
          }
        }.start()

        setContent {
            // Paleta de día o de noche según la hora UTC y la longitud actual.
            val ahora = System.currentTimeMillis()
            // Milliseconds since the epoch divided by 3,600,000 and taken modulo 24 give the UTC
            // hour of the day as a fraction. For example, 13:30 UTC gives 13.5. No time zone is
            // involved, because Geo.esDeDia works from the longitude.
            val ahoraHoras = (ahora / (1000.0 * 3600.0)) % 24.0
            val p = posicion
            // With no position fix yet, the night palette is always used.
            val dia = if (p != null && Geo.esDeDia(ahoraHoras, p.lon)) DIA else NOCHE
            // Al cambiar versionDatos se rehace todo lo de dentro con los datos nuevos.
            // The screens return early with `return@key`; that label is the `run` below, since a
            // return out of Compose's own `key` block leaves unloadable bytecode.
            key(versionDatos) { run key@{

            // The order of these checks sets priority: welcome first, then the log, then the
            // selected screen, and otherwise the main screen.
            if (arranqueVisible) {
                PantallaArranque(
                    p = dia,
                    pasos = pasosArranque,
                    listo = baseLista,
                    alTerminar = { arranqueVisible = false }
                )
                return@key
            }

            // El registro se enseña por encima de todo, sin importar en qué pantalla se estuviera.
            if (viendoRegistro) {
                // `viendoRegistro` is independent of `pantalla`, so closing the log returns to
                // whatever screen was open.
                PantallaRegistro(p = dia, alVolver = { viendoRegistro = false })
                return@key
            }

            if (pantalla == Pantallas.AVIONICA) {
                val ahora = Instant.now()
                // When no leg is active right now, the earliest leg is used. It is null only if
                // the trip is empty.
                val vuelo = tramos.tramoActivo(ahora) ?: tramos.firstOrNull()
                PantallaAvionica(
                    p = dia, posicion = posicion, carga = carga,
                    aguja = aguja, vuelo = vuelo,
                    alVolver = { pantalla = Pantallas.PRINCIPAL }
                )
                return@key
            }

            if (pantalla == Pantallas.EXPLICACION) {
                val ahora = Instant.now()
                val vuelo = tramos.tramoActivo(ahora) ?: tramos.firstOrNull()
                PantallaExplicacion(
                    p = dia, posicion = posicion, vuelo = vuelo,
                    alVolver = { pantalla = Pantallas.PRINCIPAL }
                )
                return@key
            }

            if (pantalla == Pantallas.BITACORA) {
                PantallaBitacora(p = dia, alVolver = { pantalla = Pantallas.PRINCIPAL })
                return@key
            }

            if (pantalla == Pantallas.AVION_QUE_VEO) {
                PantallaAvionQueVeo(
                    p = dia, posicion = posicion, lectura = aguja,
                    alVolver = { pantalla = Pantallas.PRINCIPAL }
                )
                return@key
            }

            if (pantalla == Pantallas.CLIMA) {
                val ahora = Instant.now()
                val vuelo = tramos.tramoActivo(ahora) ?: tramos.firstOrNull()
                PantallaClima(
                    p = dia, vuelo = vuelo, posicion = posicion,
                    alVolver = { pantalla = Pantallas.PRINCIPAL }
                )
                return@key
            }

            if (pantalla == Pantallas.DATOS) {
                val vuelo = tramos.tramoActivo(Instant.now()) ?: tramos.firstOrNull()
                PantallaDatos(
                    p = dia, vuelo = vuelo, posicion = posicion,
                    alVolver = { pantalla = Pantallas.PRINCIPAL },
                    alAnadir = {
                        editando = null
                        pantalla = Pantallas.EDITAR
                    },
                    viaje = tramos
                )
                return@key
            }

            // Editing is only reachable once the bases and the trip have been loaded. Until then
            // the main screen is drawn, even if `pantalla` is EDITAR.
            if (pantalla == Pantallas.EDITAR && baseLista) {
                // An index that is out of range gives a null `tramo`, and the editor opens in add
                // mode. On save the same range check appends the leg instead of replacing one.
                val tramo = editando?.let { tramos.getOrNull(it) }
                PantallaVuelo(
                    p = dia,
                    vuelo = tramo,
                    alGuardar = { v ->
                        // Se sustituye en su sitio si se estaba editando o se añade al final.
                        // En todos los casos se vuelve a ordenar por salida
                        // y se guarda para que vuelva a leerse en el siguiente arranque.
                        val nueva = tramos.toMutableList()
                        val i = editando
                        if (i != null && i in nueva.indices) nueva[i] = v else nueva.add(v)
                        if (nueva.size > 1) nueva.sortBy { it.salida.toInstant() }
                        tramos = nueva
                        problemaVuelo = null
                        Guardado.guardar(applicationContext, nueva)
                        // el viaje ha cambiado: hay que volver a buscar qué se ve desde cada tramo
                        Hitos.limpiar(applicationContext)
                        Registro.anotar("viaje", "guardado ${v.origen.iata}→${v.destino.iata} ${v.salida.toLocalDate()} ${v.salida.toLocalTime()} · ${v.duracion.toHours()}h${v.duracion.toMinutes() % 60} · el viaje tiene ${nueva.size} tramos")
                        // De ahí, a la pantalla de preparación del tramo.
                        preparando = v
                        pantalla = Pantallas.PREPARAR
                    },
                    alGuardarViaje = { vuelos ->
                        // El viaje entero de una vez: se ordena por salida
                        // y sustituye al que hubiera.
                        val ordenados = vuelos.sortedBy { it.salida.toInstant() }
                        tramos = ordenados
                        problemaVuelo = null
                        Guardado.guardar(applicationContext, ordenados)
                        Hitos.limpiar(applicationContext)
                        Registro.anotar("viaje", "viaje entero: ${ordenados.joinToString(" · ") { "${it.origen.iata}→${it.destino.iata}" }}")
                        preparando = ordenados.first()
                        pantalla = Pantallas.PREPARAR
                    },
                    alCancelar = { pantalla = Pantallas.VIAJE }
                )
                return@key
            }

            // If `preparando` is null, this screen is skipped and the main screen is drawn
            // instead.
            if (pantalla == Pantallas.PREPARAR && preparando != null) {
                // `preparando` is a delegated state property, so the null check above does not
                // smart-cast it. That check is what makes `!!` hold here.
                PantallaPreparar(p = dia, vuelo = preparando!!, alVolver = { pantalla = Pantallas.VIAJE })
                return@key
            }

            // Like EDITAR, the trip list waits for `baseLista`.
            if (pantalla == Pantallas.VIAJE && baseLista) {
                // This value is fixed for each composition and only changes when the screen
                // recomposes.
                val ahora = System.currentTimeMillis()
                PantallaViaje(
                    p = dia,
                    tramos = tramos,
                    ahoraMillis = ahora,
                    alAgregar = {
                        // Sin tramo inicial: la pantalla de edición entrará en modo añadir.
                        editando = null
                        pantalla = Pantallas.EDITAR
                    },
                    alEditar = { i ->
                        editando = i
                        pantalla = Pantallas.EDITAR
                    },
                    alBorrar = { i ->
                        val nueva = tramos.toMutableList()
                        val quitado = nueva.removeAt(i)
                        tramos = nueva
                        Guardado.guardar(applicationContext, nueva)
                        Hitos.limpiar(applicationContext)
                        Registro.anotar("viaje", "borrado ${quitado.origen.iata}→${quitado.destino.iata} · quedan ${nueva.size} tramos")
                    },
                    alVolver = { pantalla = Pantallas.PRINCIPAL }
                )
                return@key
            }

            // The main screen gets no first-leg fallback, so `vuelo` is null whenever no leg is
            // active.
            val ahora = Instant.now()
            Pantalla(
                posicion = posicion,
                cielo = cielo,
                vuelo = tramos.tramoActivo(ahora),
                cantidadTramos = tramos.size,
                problemaVuelo = problemaVuelo,
                baseLista = baseLista,
                hayPermiso = hayPermiso,
                alPedirPermiso = {
                    val pedir = mutableListOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Notification permission is only a runtime permission from API 33 on.
                        pedir.add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    pedirPermiso.launch(pedir.toTypedArray())
                },
                alAbrirViaje = { pantalla = Pantallas.VIAJE },
                alAbrirRegistro = { viendoRegistro = true },
                alAbrirAvionica = { pantalla = Pantallas.AVIONICA },
                alAbrirDatos = { pantalla = Pantallas.DATOS },
                alAbrirClima = { pantalla = Pantallas.CLIMA },
                alAbrirAvionQueVeo = { pantalla = Pantallas.AVION_QUE_VEO },
                alAbrirBitacora = { pantalla = Pantallas.BITACORA },
                alAbrirExplicacion = { pantalla = Pantallas.EXPLICACION }
            )
            } }
        }
    }

    override fun onResume() {
        super.onResume()
        // la ubicación y los satélites necesitan permiso; los sensores no
        if (hayPermiso) {
            ubicacion.encender()
            satelites.encender()
        }
        fuerzas.encender()
        brujula.encender()
    }

    override fun onPause() {
        super.onPause()
        // All four are stopped, including location and satellites that were never started for lack
        // of permission.
        ubicacion.apagar()
        satelites.apagar()
        fuerzas.apagar()
        brujula.apagar()
    }

}
