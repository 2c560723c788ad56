package com.talsafen

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * La bitácora del vuelo: todos los que este aparato ha registrado, con su
 * hora de salida y llegada, su origen y su destino, los kilómetros, el techo
 * y sobre qué atravesó.
 *
 * Todo se escribe en almacenamiento interno; nada sale a ninguna parte.
 *
 * QUÉ SE GUARDA
 *
 * Un registro por vuelo: cuándo, desde qué aeropuerto, hasta cuál, kilómetros,
 * techo y velocidad máximos, y la lista de regiones por donde pasó. Nada de
 * la traza punto por punto: aquí solo queda el resumen.
 *
 * LO QUE CUENTA COMO UN VUELO
 *
 * Se abre con la primera posición en el aire. Una posición en tierra o sin
 * señal no lo cierra enseguida: se cierra cuando han pasado más de cinco
 * minutos desde la última posición en el aire, para que un vuelo no se parta
 * en varios. Lo que queda abierto de una sesión que terminó a media cosa se
 * recupera al volver a cargar la bitácora.
 *
 * LO QUE FILTRA
 *
 * Diez minutos y veinte kilómetros. Lo que no llega a ambos se descarta.
 *
 * LA RETENCIÓN
 *
 * No hay purga: los vuelos se acumulan.
 */
object Bitacora {

    /** Un vuelo como quedó registrado. */
    data class Vuelo(
        val inicio: Long,            // hora de despegue
        val fin: Long,               // hora de aterrizaje
        val desde: String?,          // aeropuerto de salida, si se supo
        val hasta: String?,          // aeropuerto de llegada
        val kmRecorridos: Double,
        val techoM: Double,
        val velMaxKmH: Double,
        val regiones: List<String>,
    ) {
        val minutos: Int get() = ((fin - inicio) / 60000L).toInt()
    }

    private const val VUELOS = "bitacora.tsv"
    private const val EN_CURSO = "bitacora-en-curso.tsv"

    private const val MINIMO_MINUTOS = 10
    private const val MINIMO_KM = 20.0

    /** Tiempo sin posiciones en el aire tras el cual se cierra el vuelo. */
    private const val ESPERA_CIERRE_MS = 5L * 60L * 1000L

    // La lista se reemplaza entera en cada cambio, así que quien la lee
    // siempre ve una lista completa.
    @Volatile private var vuelos: List<Vuelo> = emptyList()
    @Volatile private var cargado = false

    // EL VUELO EN CURSO
    //
    // Se reconstruye posición por posición y se va escribiendo con cada
    // posición en el aire: el aparato puede apagarse en medio del aire, y lo
    // que no se asentó se perdió.
    private var inicio = 0L
    private var km = 0.0
    private var techo = 0.0
    private var velMax = 0.0
    private var desde: String? = null
    private var hasta: String? = null
    // Por dónde se fue pasando, sin repetir una región dos veces seguidas.
    private val regiones = ArrayList<String>(8)
    private var abierto = false

    // ultimoAire es el momento de la última posición en el aire. Los otros no
    // se guardan: sirven solo para calcular la distancia entre una posición y
    // la siguiente.
    private var ultimoAire = 0L
    private var ultLat = 0.0
    private var ultLon = 0.0
    private var hayUltima = false

    /** La bitácora, la más antigua primero. */
    fun todos(): List<Vuelo> = vuelos

    /** Si hay un vuelo abierto ahora mismo. */
    fun enCurso(): Boolean = abierto

    /** Los kilómetros de todos los vuelos juntos. */
    fun kmTotales(): Double = vuelos.sumOf { it.kmRecorridos }

    /** El tiempo de todos los vuelos juntos, en minutos. */
    fun minutosTotales(): Int = vuelos.sumOf { it.minutos }

    /** El techo más alto subido alguna vez. */
    fun techoDeTodos(): Double = vuelos.maxOfOrNull { it.techoM } ?: 0.0

    /** Los kilómetros totales en vueltas al mundo. */
    fun vueltasAlMundo(): Double = kmTotales() / 40_075.0

    /** Cuántas regiones distintas cruzó en total. */
    fun regionesDistintas(): Int =
        vuelos.flatMap { it.regiones }.distinct().size

    fun cargar(contexto: Context) {
        if (cargado) return
        synchronized(this) {
            if (cargado) return
            vuelos = leerVuelos(contexto)
            recuperarEnCurso(contexto)
            cargado = true
            Registro.anotar("bitacora", "${vuelos.size} vuelos · ${kmTotales().toInt()} km${if (abierto) " · uno en curso" else ""}")
        }
    }

    private fun leerVuelos(contexto: Context): List<Vuelo> {
        val archivo = File(contexto.filesDir, VUELOS)
        if (!archivo.exists()) return emptyList()
        val salida = ArrayList<Vuelo>(32)
        try {
            archivo.forEachLine { linea ->
                val p = linea.split('\t')
                if (p.size >= 8) {
                    salida.add(
                        Vuelo(
                            inicio = p[0].toLongOrNull() ?: return@forEachLine,
                            fin = p[1].toLongOrNull() ?: return@forEachLine,
                            desde = p[2].ifEmpty { null },
                            hasta = p[3].ifEmpty { null },
                            kmRecorridos = p[4].toDoubleOrNull() ?: 0.0,
                            techoM = p[5].toDoubleOrNull() ?: 0.0,
                            velMaxKmH = p[6].toDoubleOrNull() ?: 0.0,
                            regiones = if (p[7].isEmpty()) emptyList() else p[7].split('|'),
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            Registro.anotar("bitacora", "no se pudo leer: ${e.message}")
        }
        return salida
    }

    private fun recuperarEnCurso(contexto: Context) {
        val archivo = File(contexto.filesDir, EN_CURSO)
        if (!archivo.exists()) return
        try {
            val p = archivo.readText().trim().split('\t')
            if (p.size < 7) return
            inicio = p[0].toLong()
            ultimoAire = p[1].toLong()
            km = p[2].toDouble()
            techo = p[3].toDouble()
            velMax = p[4].toDouble()
            regiones.clear()
            if (p[5].isNotEmpty()) regiones.addAll(p[5].split('|'))
            abierto = p[6] == "1"
            desde = p.getOrNull(7)?.ifEmpty { null }
            hasta = p.getOrNull(8)?.ifEmpty { null }
            hayUltima = false
        } catch (e: Throwable) {
            Registro.anotar("bitacora", "en curso ilegible, se descarta: ${e.message}")
            archivo.delete()
        }
    }

    private fun guardarEnCurso(contexto: Context) {
        try {
            File(contexto.filesDir, EN_CURSO).writeText(listOf(
                inicio, ultimoAire, "%.3f".format(Locale.ROOT, km), "%.0f".format(Locale.ROOT, techo),
                "%.0f".format(Locale.ROOT, velMax), regiones.joinToString("|"),
                if (abierto) "1" else "0", desde ?: "", hasta ?: "",
            ).joinToString("\t"))
        } catch (_: Throwable) {}
    }

    /**
     * Acumula una posición en vivo: abre el vuelo con la primera posición en
     * el aire, suma la distancia recorrida y los máximos, y cierra el vuelo
     * cuando lleva más de cinco minutos sin posiciones en el aire.
     */
    fun acumular(contexto: Context, pos: Posicion, vuelo: com.talsafen.Vuelo?) {
        if (!cargado) cargar(contexto)

        if (pos.fase == Fase.EN_TIERRA || pos.fase == Fase.SIN_SENAL) {
            // Un momento en tierra o sin señal no cierra el vuelo: solo se
            // cierra si ya pasó la espera desde la última posición en el aire.
            if (abierto && pos.momento - ultimoAire > ESPERA_CIERRE_MS) cerrar(contexto)
            return
        }

        // Una posición en el aire tras la espera, sin ninguna en tierra de por medio, es otro vuelo.
        if (abierto && pos.momento - ultimoAire > ESPERA_CIERRE_MS) cerrar(contexto)

        if (!abierto) {
            abierto = true
            inicio = pos.momento
            km = 0.0; techo = 0.0; velMax = 0.0
            regiones.clear()
            hayUltima = false
            // El plan, si lo había.
            desde = vuelo?.origen?.iata
            hasta = vuelo?.destino?.iata
            Registro.anotar("bitacora", "vuelo abierto")
        }

        ultimoAire = pos.momento

        // La distancia se mide entre una posición y la siguiente, sumada, y
        // no del despegue al destino en línea recta.
        if (hayUltima) {
            val salto = Geo.distanciaKm(ultLat, ultLon, pos.lat, pos.lon)
            // Un salto de 50 km o más entre dos muestras se deja fuera.
            if (salto < 50.0) km += salto
        }
        ultLat = pos.lat; ultLon = pos.lon; hayUltima = true

        pos.alturaM?.let { if (it > techo) techo = it }
        if (pos.velKmH > velMax) velMax = pos.velKmH

        if (EspacioAereo.cargado) {
            EspacioAereo.en(pos.lat, pos.lon)?.nombre?.let { nombre ->
                if (regiones.lastOrNull() != nombre) regiones.add(nombre)
            }
        }

        guardarEnCurso(contexto)
    }

    private fun cerrar(contexto: Context) {
        abierto = false
        val minutos = ((ultimoAire - inicio) / 60000L).toInt()
        val corto = minutos < MINIMO_MINUTOS || km < MINIMO_KM

        if (!corto) {
            val v = Vuelo(
                inicio = inicio, fin = ultimoAire, desde = desde, hasta = hasta,
                kmRecorridos = km, techoM = techo, velMaxKmH = velMax,
                regiones = regiones.toList(),
            )
            synchronized(this) {
                vuelos = ArrayList<Vuelo>(vuelos.size + 1).apply { addAll(vuelos); add(v) }
            }
            try {
                File(contexto.filesDir, VUELOS).appendText(listOf(
                    v.inicio, v.fin, v.desde ?: "", v.hasta ?: "",
                    "%.3f".format(Locale.ROOT, v.kmRecorridos), "%.0f".format(Locale.ROOT, v.techoM),
                    "%.0f".format(Locale.ROOT, v.velMaxKmH), v.regiones.joinToString("|"),
                ).joinToString("\t") + "\n")
            } catch (e: Throwable) {
                // El vuelo en curso queda en su archivo y se recupera al volver a cargar.
                Registro.anotar("bitacora", "no se pudo guardar el vuelo: ${e.message}")
                return
            }
            Registro.anotar("bitacora", "vuelo guardado: ${v.minutos} min, ${v.kmRecorridos.toInt()} km, techo ${v.techoM.toInt()} m")
        } else {
            Registro.anotar("bitacora", "descartado: $minutos min, ${km.toInt()} km — no llega al mínimo")
        }

        File(contexto.filesDir, EN_CURSO).delete()
    }

    /** Borra la bitácora entera. */
    fun borrarTodo(contexto: Context) {
        synchronized(this) {
            vuelos = emptyList()
            abierto = false
            File(contexto.filesDir, VUELOS).delete()
            File(contexto.filesDir, EN_CURSO).delete()
        }
        Registro.anotar("bitacora", "borrada por el usuario")
    }
}
