/*
 * Builds the explanation content for the cards: fixed lists of localized title and text resource
 * pairs, plus a token-by-token decoder for METAR/TAF reports. Only the avionics list reads the
 * current position. It derives an atmosphere level from altitude and fills each term's example
 * from the position or that level when they are present. The decoder splits the report on
 * whitespace and runs each token through one ordered chain of pattern tests, giving one group per
 * token with a Spanish explanation. The private code tables and the minus-sign helper serve only
 * the decoder.
 */
package com.talsafen

import androidx.annotation.StringRes
import kotlin.math.abs

/**
 * Explicaciones del modo avión, tomadas de los recursos localizados.
 *
 * Decodifica además el detalle de cada grupo del METAR/TAF en una frase corta.
 */
object Explicacion {

    /**
     * A glossary entry made of two string resource ids and an optional example value that is
     * already formatted; null means there is no example.
     */
    data class Termino(@StringRes val titulo: Int, @StringRes val texto: Int, val ejemplo: String? = null)

    /**
     * One report token exactly as written, paired with its Spanish explanation.
     */
    data class Grupo(val crudo: String, val significa: String)

    /**
     * Las explicaciones genéricas de la tarjeta Principal. La posición no se usa.
     */
    fun dePrincipal(pos: Posicion?): List<Termino> {
        /**
         * Always the same five terms in this order; pos is ignored, so null is accepted.
         */
        return listOf(
            Termino(R.string.ex_gps_t, R.string.ex_gps),
            Termino(R.string.ex_ventanilla_t, R.string.ex_ventanilla),
            Termino(R.string.ex_espacio_t, R.string.ex_espacio),
            Termino(R.string.ex_circulo_t, R.string.ex_circulo),
            Termino(R.string.ex_pista_t, R.string.ex_pista)
        )
    }

    /** Las explicaciones genéricas de la tarjeta Clima. */
    fun deClima(): List<Termino> = listOf(
        Termino(R.string.ex_metar_t, R.string.ex_metar),
        Termino(R.string.ex_taf_t, R.string.ex_taf),
        Termino(R.string.ex_cape_t, R.string.ex_cape),
        Termino(R.string.ex_qnh_t, R.string.ex_qnh),
        Termino(R.string.ex_chorro_t, R.string.ex_chorro)
    )

    /**
     * Los términos de la tarjeta de aviónica, con el valor actual como ejemplo cuando
     * la posición lo permite.
     */
    fun deAvionica(pos: Posicion?): List<Termino> {
        // Stays null when the position or its altitude is missing, which leaves the level, Mach
        // and temperature examples null.
        val nivel = pos?.alturaM?.let(Atmosfera::de)
        val out = mutableListOf<Termino>()
        // Seven terms are added in a fixed order, and each example is null when the value it needs
        // is absent.
        out.add(Termino(R.string.ex_nivel_t, R.string.ex_nivel,
            nivel?.let { Atmosfera.etiquetaNivel(it.nivelVuelo) }))
        // The flight path angle is signed with one decimal, so 3.04 becomes "+3.0°".
        out.add(Termino(R.string.ex_trayectoria_t, R.string.ex_trayectoria,
            pos?.trayectoriaGrados?.let { "%+.1f°".format(it) }))
        // Bank is shown as a magnitude truncated toward zero, so -12.7 becomes "12°".
        out.add(Termino(R.string.ex_alabeo_t, R.string.ex_alabeo,
            pos?.alabeoGrados?.let { "${abs(it).toInt()}°" }))
        out.add(Termino(R.string.ex_rumbos_t, R.string.ex_rumbos,
            pos?.rumbo?.let { "${it.toInt()}°" }))
        // Mach is given with two decimals only above 250 km/h and with a known level; at lower
        // speeds the example is null.
        out.add(Termino(R.string.ex_mach_t, R.string.ex_mach,
            pos?.let { p -> nivel?.takeIf { p.velKmH > 250 }?.machDesdeSuelo(p.velKmH)?.let { "%.2f".format(it) } }))
        out.add(Termino(R.string.ex_tropopausa_t, R.string.ex_tropopausa,
            nivel?.let { "%.0f °C".format(it.temperaturaC) }))
        // The load term never carries an example.
        out.add(Termino(R.string.ex_carga_t, R.string.ex_carga, null))
        return out
    }

    /** Parte el METAR/TAF en grupos y explica cada uno; vacío si no hay texto. */
    fun decodificarMetar(crudo: String?): List<Grupo> {
        // Null, empty or whitespace-only input yields an empty list.
        if (crudo.isNullOrBlank()) return emptyList()
        val out = mutableListOf<Grupo>()
        // Only the first all-letter four-character token among the first four tokens is labelled
        // as the aerodrome, and only once; later four-letter tokens fall through to other
        // branches.
        var aerodromoVisto = false
        val texto = crudo.trim()
        for ((i, g) in texto.split(Regex("\\s+")).withIndex()) {
            // Branches are tried from top to bottom and the first match wins, so a token is never
            // described twice.
            val desc = when {
                g == "METAR" -> "Informe de rutina, cada media hora o cada hora"
                g == "SPECI" -> "Informe ESPECIAL: algo cambió y no se esperó al horario"
                g == "TAF" -> "Pronóstico del aeródromo: lo que se ESPERA, no lo que se midió"
                g == "AMD" -> "Enmendado: reemplaza al pronóstico anterior"
                g == "COR" -> "Corregido: el anterior tenía un error"
                g == "CNL" -> "Cancelado: este pronóstico ya no vale"
                !aerodromoVisto && i <= 3 && Regex("[A-Z]{4}").matches(g) -> {
                    aerodromoVisto = true
                    "El aeródromo, en código OACI de cuatro letras"
                }
                // Day and time group: "121830Z" reads as day 12, 18:30 UTC.
                Regex("\\d{6}Z").matches(g) -> "Día ${g.substring(0,2)} del mes, ${g.substring(2,4)}:${g.substring(4,6)} UTC. Siempre en hora universal, nunca local"
                g == "AUTO" -> "Lo midió una estación automática, sin persona mirando"
                g == "NIL" -> "No hay informe"
                Regex("(\\d{3}|VRB)\\d{2,3}(G\\d{2,3})?(KT|MPS)").matches(g) -> {
                    val dir = g.substring(0, 3)
                    val resto = g.substring(3)
                    val unidad = if (g.endsWith("MPS")) "metros por segundo" else "nudos"
                    // Speed is the digit run before the first non-digit and is kept as written, so
                    // "27015G25KT" gives direction 270, speed "015" and gust "25".
                    val vel = resto.indexOfFirst { !it.isDigit() }.let { if (it < 0) resto else resto.substring(0, it) }
                    val raf = Regex("G(\\d{2,3})").find(resto)?.groupValues?.get(1)
                    buildString {
                        // Five leading zeros mean calm, whatever follows them.
                        if (g.startsWith("00000")) append("Calma: no hay viento")
                        else {
                            if (dir == "VRB") append("Viento variable, sin dirección definida, ")
                            else append("Viento del ${dir}°, o sea del ${Geo.rosa(dir.toDouble())}, ")
                            append("a $vel $unidad")
                            if (raf != null) append(", con ráfagas de $raf")
                        }
                    }
                }
                Regex("\\d{3}V\\d{3}").matches(g) ->
                    "La dirección del viento oscila entre ${g.substring(0, 3)}° y ${g.substring(4, 7)}°"
                g == "CAVOK" -> "Todo bien: más de 10 km de visibilidad, sin nubes bajo 1.500 m y sin fenómenos importantes"
                // Statute miles with an optional fraction: "1/2SM" gives "1/2 millas", and only
                // exactly "1" stays singular.
                Regex("M?\\d{1,2}(/\\d)?SM").matches(g) -> {
                    val menor = g.startsWith("M")
                    val n = g.removePrefix("M").removeSuffix("SM")
                    "${if (menor) "Menos de " else ""}$n milla${if (n != "1") "s" else ""} terrestres de visibilidad. Estados Unidos informa en millas, no en metros"
                }
                // Four digits are metres, so "0800" reads as 800; 9999 is the coded value for 10
                // km or more.
                Regex("\\d{4}").matches(g) ->
                    if (g == "9999") "Visibilidad de 10 km o más"
                    else "Visibilidad de ${g.toInt()} metros"
                // A cloud layer is a three-letter cover code plus a height in hundreds of feet, so
                // "BKN015CB" is broken cloud at 1500 ft with the cumulonimbus note.
                g.length >= 6 && NUBES.containsKey(g.take(3)) && g.substring(3, 6).all { it.isDigit() } -> {
                    val tipo = NUBES[g.take(3)]!!
                    val alt = g.substring(3, 6).toInt() * 100
                    val tcu = when { g.endsWith("CB") -> ", y son cumulonimbos: nubes de tormenta"; g.endsWith("TCU") -> ", cúmulos en desarrollo"; else -> "" }
                    "${tipo.replaceFirstChar { it.uppercase() }} a ${Unidades.miles(alt)} pies sobre el aeródromo$tcu"
                }
                // Bare cover codes without a height, such as "NSC".
                g in NUBES -> NUBES[g]!!.replaceFirstChar { it.uppercase() }
                // Temperature and dew point, where "M05/M10" renders both as negative through
                // leer.
                Regex("M?\\d{2}/M?\\d{2}").matches(g) -> {
                    val (t, dp) = g.split("/")
                    "Temperatura ${leer(t)} °C, punto de rocío ${leer(dp)} °C. Cuanto más cerca están, más húmedo está el aire y más cerca está la niebla"
                }
                Regex("Q\\d{4}").matches(g) ->
                    "Presión al nivel del mar: ${g.drop(1).toInt()} hPa. Es el QNH, el número con el que los pilotos calan el altímetro"
                // Altimeter setting in hundredths of an inch: "A2992" gives 29.92.
                Regex("A\\d{4}").matches(g) ->
                    "Presión: ${g.drop(1).toInt() / 100.0} pulgadas de mercurio, que es como se informa en Estados Unidos"
                g == "NOSIG" -> "No se esperan cambios importantes en las próximas 2 horas"
                g == "TEMPO" -> "TEMPORARIO: lo que sigue puede pasar por ratos"
                g == "BECMG" -> "CAMBIANDO: lo que sigue va a ir apareciendo"
                g == "RMK" -> "Desde acá van comentarios locales"
                g == "NSW" -> "Sin fenómenos significativos"
                // Validity period: "1218/1324" runs from day 12 at 18:00 to day 13 at 24:00 UTC.
                Regex("\\d{4}/\\d{4}").matches(g) -> {
                    val (d, h) = g.split("/")
                    "Vale desde el día ${d.take(2)} a las ${d.drop(2)}:00 UTC hasta el día ${h.take(2)} a las ${h.drop(2)}:00 UTC"
                }
                Regex("T[XN]M?\\d{2}/\\d{4}Z").matches(g) -> {
                    val tipo = if (g[1] == 'X') "Temperatura máxima" else "Temperatura mínima"
                    // "TXM02/1218Z" gives −02 °C on day 12 at 18:00.
                    val t = g.substring(2, g.indexOf('/')).let { if (it.startsWith("M")) "−" + it.drop(1) else it }
                    val hora = g.substringAfter("/").dropLast(1)
                    "$tipo prevista: $t °C, el día ${hora.take(2)} a las ${hora.drop(2)}:00 UTC"
                }
                Regex("FM\\d{6}").matches(g) ->
                    "DESDE el día ${g.substring(2,4)} a las ${g.substring(4,6)}:${g.substring(6,8)} UTC, todo lo que sigue reemplaza a lo anterior"
                Regex("PROB\\d{2}").matches(g) ->
                    "Probabilidad del ${g.drop(4)} % de que pase lo que sigue"
                // The token only has to contain a weather code somewhere, but decoding reads it in
                // two-letter steps from the start once the sign is removed. Unknown chunks are
                // dropped, so "XRA", whose only code sits off that grid, ends as "Fenómeno no
                // reconocido".
                Regex("[+-]?(VC)?[A-Z]{2,6}").matches(g) && TIEMPO.keys.any { g.contains(it) } -> {
                    val intens = when { g.startsWith("+") -> "Fuerte: "; g.startsWith("-") -> "Débil: "; else -> "" }
                    val limpio = g.trimStart('+', '-')
                    // For example, "+TSRA" splits into TS and RA and becomes "Fuerte: tormenta con
                    // lluvia".
                    val partes = limpio.chunked(2).mapNotNull { TIEMPO[it] }
                    if (partes.isEmpty()) "Fenómeno no reconocido" else intens + partes.joinToString(" con ")
                }
                else -> "—"
            }
            // Every token yields exactly one group, in input order, and unmatched tokens get a
            // dash.
            out += Grupo(g, desc)
        }
        return out
    }

    /**
     * Replaces the report's leading M with a minus sign and leaves any other text unchanged.
     */
    private fun leer(s: String) = if (s.startsWith("M")) "−" + s.drop(1) else s

    /**
     * Two-letter weather codes, looked up chunk by chunk in the weather branch.
     */
    private val TIEMPO = mapOf(
        "RA" to "lluvia", "SN" to "nieve", "DZ" to "llovizna", "TS" to "tormenta",
        "SH" to "chaparrones", "FG" to "niebla", "BR" to "neblina", "HZ" to "calima",
        "FU" to "humo", "DU" to "polvo", "SA" to "arena", "GR" to "granizo",
        "GS" to "granizo chico", "PL" to "hielo granulado", "FZ" to "engelante",
        "MI" to "baja", "BC" to "en bancos", "VC" to "en las cercanías", "SQ" to "turbonada"
    )

    /**
     * Sky cover codes, whose three-letter keys serve both as the prefix of a layer and as
     * standalone tokens.
     */
    private val NUBES = mapOf(
        "SKC" to "cielo despejado", "CLR" to "cielo despejado", "NSC" to "sin nubes de importancia",
        "NCD" to "sin nubes detectadas", "FEW" to "algunas nubes", "SCT" to "nubes dispersas",
        "BKN" to "nubosidad rota", "OVC" to "cielo cubierto"
    )
}
