/*
 * Draws a scrollable instruments screen from a nullable GPS fix, a g-load reading, a compass
 * reading and an optional flight. PantallaAvionica reads the saved weather once and shows a
 * warning box. It then either shows a placeholder or hands the fix to ConPosicion, followed by the
 * load block, which does not need a position. ConPosicion derives standard-atmosphere values from
 * altitude, then shows vertical and turn indicators and a true/magnetic heading table that shares
 * one declination. Its runway block returns early unless Aproximacion reports a takeoff or landing
 * near a reference airport.
 */
package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Por encima de esta precisión vertical (100 pies) el último dígito del nivel de vuelo es ruido. */
private const val ALTURA_RUIDOSA_M = 30.48f
/** Menos de esto, en pies por minuto, cuenta como vuelo nivelado. */
private const val NIVELADO_PIES_MIN = 100
/** Menos alabeo que esto, en grados, cuenta como alas niveladas. */
private const val ALAS_NIVELADAS_GRADOS = 3.0

/**
 * Aviónica de bolsillo: nivel de vuelo y atmósfera estándar a esa altura, ritmo
 * vertical, giro, rumbos verdadero y magnético (GPS y brújula), la carga en g y,
 * cerca de un aeropuerto, los datos de despegue o aterrizaje con el viento del METAR.
 */
@Composable
fun PantallaAvionica(
    p: Paleta,
    posicion: Posicion?,
    carga: Fuerzas.Carga?,
    aguja: Brujula.Lectura?,
    vuelo: Vuelo?,
    alVolver: () -> Unit,
) {
    // The context is needed by Clima.guardado below. Because that remember has no key, a weather
    // file saved while this screen stays open is not picked up.
    val contexto = LocalContext.current
    // El clima guardado se lee una vez: de ahí sale el viento del METAR para la pista.
    val clima = remember { Clima.guardado(contexto) }

    // The padding sits after verticalScroll, so the margin scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        Modifier.fillMaxSize().background(p.fondo).verticalScroll(rememberScrollState()).padding(Esp.cuatro)
    ) {
        Text(stringResource(R.string.volver), color = p.acento, fontSize = Tipo.cuerpo,
            modifier = Modifier.clickable { alVolver() })
        Spacer(Modifier.height(Esp.tres))
        Text(stringResource(R.string.av_titulo), color = p.texto, fontSize = Tipo.grande,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(Esp.tres))

        // El aviso va arriba de todo: nada de esto sale de los instrumentos del avión.
        Column(
            Modifier.fillMaxWidth().background(p.alerta.copy(alpha = 0.12f), RoundedCornerShape(Esp.tres))
                .padding(Esp.tres)
        ) {
            Text(stringResource(R.string.av_aviso_titulo), color = p.alerta, fontSize = Tipo.cuerpo,
                fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.av_aviso_pie), color = p.texto2, fontSize = Tipo.chico)
        }
        Spacer(Modifier.height(Esp.cuatro))

        // Without a fix, every position-based block is replaced by this one message; only the load
        // block below can still appear.
        if (posicion == null) {
            Caja(p) { Text(stringResource(R.string.av_sin_posicion), color = p.texto2, fontSize = Tipo.cuerpo) }
            Spacer(Modifier.height(Esp.cuatro))
        } else {
            ConPosicion(p, posicion, aguja, vuelo, clima)
        }

        // La carga no depende de la posición: sale del acelerómetro.
        carga?.let { c ->
            Rotulo(p, stringResource(R.string.av_carga))
            Caja(p) {
                // Shown with two decimals, so 1.234 g reads "1.23 g"; c.g comes straight from the
                // Fuerzas.Carga reading.
                Text(Unidades.num("%.2f g", c.g), color = p.acento, fontSize = Tipo.gigante,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(stringResource(R.string.av_carga_pie), color = p.texto2, fontSize = Tipo.chico)
                Spacer(Modifier.height(Esp.dos))
                // The note shows the range between c.minimo and c.maximo next to the wording from
                // c.enPalabras.
                Dato(p, stringResource(R.string.av_movimiento), c.enPalabras,
                    stringResource(R.string.av_movimiento_pie, Unidades.num("%.2f", c.minimo), Unidades.num("%.2f", c.maximo)))
                Dato(p, stringResource(R.string.av_pico), Unidades.num("%.2f g", c.pico),
                    stringResource(R.string.av_pico_pie))
            }
        }
        Spacer(Modifier.height(Esp.ocho))
    }
}

/** Todo lo que sale de la posición: altura, atmósfera, vertical, giro, rumbos y pista. */
@Composable
private fun ConPosicion(p: Paleta, pos: Posicion, aguja: Brujula.Lectura?, vuelo: Vuelo?, clima: Clima.Paquete?) {
    // ── Nivel y altura, y la atmósfera estándar a esa altura ──
    pos.alturaM?.let { altura ->
        val isa = Atmosfera.de(altura)
        Rotulo(p, stringResource(R.string.av_nivel_de_vuelo))
        Caja(p) {
            // When etiquetaNivel gives null for this altitude, an em dash is shown instead of a
            // level.
            Text(Atmosfera.etiquetaNivel(isa.nivelVuelo) ?: "—", color = p.acento, fontSize = Tipo.gigante,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text(Atmosfera.ADVERTENCIA_NIVEL, color = p.texto2, fontSize = Tipo.chico)
            Spacer(Modifier.height(Esp.dos))
            // Metres are converted to feet and rounded before the thousands grouping, e.g. 10 000
            // m times PIES_POR_METRO gives about 32 808 ft.
            Text(stringResource(R.string.av_pies, Unidades.miles((altura * Atmosfera.PIES_POR_METRO).roundToInt())),
                color = p.texto, fontSize = Tipo.titulo, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            // The line names which reference the altitude is measured from, sea level or
            // ellipsoid, as reported by pos.alturaEsMsl.
            Text(stringResource(if (pos.alturaEsMsl) R.string.av_sobre_el_mar else R.string.av_sobre_elipsoide),
                color = p.texto2, fontSize = Tipo.chico)
            pos.precisionAlturaM?.let { pr ->
                Text(stringResource(R.string.av_altura_precision, pr.roundToInt()), color = p.texto2, fontSize = Tipo.chico)
                // Above 30.48 m of vertical uncertainty the warning is added: a 45 m precision
                // shows it, a 20 m one does not.
                if (pr > ALTURA_RUIDOSA_M) {
                    Text(stringResource(R.string.av_altura_ruidosa), color = p.alerta, fontSize = Tipo.chico)
                }
            }
        }
        Spacer(Modifier.height(Esp.cuatro))

        Rotulo(p, stringResource(R.string.av_segun_isa))
        Caja(p) {
            Dato(p, stringResource(R.string.av_presion),
                stringResource(R.string.av_hpa_densidad, Unidades.num("%.0f", isa.presionHPa), Unidades.num("%.3f", isa.densidad)))
            Dato(p, stringResource(R.string.av_afuera), Unidades.num("%.1f °C", isa.temperaturaC))
            // The extra note appears only when the Atmosfera result says the altitude is in the
            // stratosphere.
            if (isa.enEstratosfera) {
                Text(stringResource(R.string.av_estratosfera), color = p.acento, fontSize = Tipo.chico)
            }
            // Mach is worked out from ground speed, not airspeed, which is why the note under the
            // value says so.
            Dato(p, stringResource(R.string.av_mach), Unidades.num("%.2f", isa.machDesdeSuelo(pos.velKmH)),
                stringResource(R.string.av_sobre_el_suelo))
        }
        Spacer(Modifier.height(Esp.cuatro))
    }

    // ── Vertical ──
    Rotulo(p, stringResource(R.string.av_vertical))
    Caja(p) {
        val fpm = pos.verticalPiesMin
        // The format "%+,d" always prints a sign and groups thousands, so 1500 becomes "+1,500"
        // and -300 becomes "-300" (separator per locale).
        Text(stringResource(R.string.av_pies_min, Unidades.num("%+,d", fpm)), color = p.texto, fontSize = Tipo.grande,
            fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Text(stringResource(when {
            // The level check comes first, so small values of either sign count as level: -80 and
            // +95 both read as level, 150 as climbing and -150 as descending.
            abs(fpm) < NIVELADO_PIES_MIN -> R.string.av_nivelado
            fpm > 0 -> R.string.av_subiendo
            else -> R.string.av_bajando
        }), color = p.acento, fontSize = Tipo.cuerpo)
        // Without a flight-path angle from Posicion, the text asking for more speed is shown
        // instead.
        Dato(p, stringResource(R.string.av_trayectoria),
            pos.trayectoriaGrados?.let { Unidades.num("%+.1f°", it) } ?: stringResource(R.string.av_falta_velocidad))
    }
    Spacer(Modifier.height(Esp.cuatro))

    // ── Giro: positivo es a la derecha (el rumbo crece) ──
    Rotulo(p, stringResource(R.string.av_giro))
    Caja(p) {
        val alabeo = pos.alabeoGrados
        // The value is the absolute bank rounded to whole degrees; the side goes in the note. With
        // no bank figure, both the value and the note are replaced by the speed message.
        Dato(p, stringResource(R.string.av_alabeo),
            alabeo?.let { "${abs(it).roundToInt()}°" } ?: stringResource(R.string.av_falta_velocidad),
            alabeo?.let {
                stringResource(when {
                    // Below 3° either way the wings count as level; otherwise a positive bank
                    // reads as right and a negative one as left, e.g. -7.4 shows "7°" to the left.
                    abs(it) < ALAS_NIVELADAS_GRADOS -> R.string.av_alas_niveladas
                    it > 0 -> R.string.av_a_la_derecha
                    else -> R.string.av_a_la_izquierda
                })
            })
        // The turn rate is shown without sign; direction is only given by the bank note above.
        Text(stringResource(R.string.av_grados_por_segundo, Unidades.num("%.1f", abs(pos.giroGradosSeg))),
            color = p.texto2, fontSize = Tipo.chico)
    }
    Spacer(Modifier.height(Esp.cuatro))

    // ── Rumbos: verdadero y magnético, del GPS y de la brújula ──
    val dec = Magnetico.declinacion(pos.lat, pos.lon, pos.alturaM, pos.momento)
    Caja(p) {
        // Header row: empty label column and the two heading titles, drawn smaller and dimmer
        // through cabeza = true.
        Fila3(p, "", stringResource(R.string.av_rumbo_verdadero), stringResource(R.string.av_rumbo_magnetico), true)
        val rumbo = pos.rumbo
        if (rumbo == null) {
            Fila3(p, stringResource(R.string.br_del_gps), stringResource(R.string.av_hace_falta_moverse), "")
        } else {
            // The GPS track is true, so its magnetic column comes from removing the declination
            // through Magnetico.magnetico.
            Fila3(p, stringResource(R.string.br_del_gps), grados(rumbo), grados(Magnetico.magnetico(rumbo, dec)))
        }
        // La brújula mide contra el norte magnético; con la declinación pasa a verdadero.
        aguja?.let { a ->
            Fila3(p, stringResource(R.string.br_de_la_brujula), grados((a.grados + dec + 360.0) % 360.0), grados(a.grados))
            // An uncalibrated compass still fills the row, but a warning line is added under it.
            if (!a.confiable) {
                Text(stringResource(R.string.br_sin_calibrar), color = p.alerta, fontSize = Tipo.chico)
            }
        }
        Spacer(Modifier.height(Esp.dos))
        Text(stringResource(R.string.av_declinacion, Magnetico.enPalabras(dec)), color = p.texto, fontSize = Tipo.chico)
        Text(stringResource(R.string.av_el_del_gps), color = p.texto2, fontSize = Tipo.chico)
        Text(stringResource(R.string.av_el_de_la_brujula), color = p.texto2, fontSize = Tipo.chico)
    }
    Spacer(Modifier.height(Esp.cuatro))

    // ── Despegue y aterrizaje: solo cerca del aeropuerto de referencia ──
    val e = vuelo?.let { Aproximacion.de(it, pos) } ?: return
    val ref = e.aeropuertoDeReferencia ?: return
    Rotulo(p, stringResource(when (e.momento) {
        Aproximacion.Estado.Momento.DESPEGUE -> R.string.dt_despegue
        Aproximacion.Estado.Momento.ATERRIZAJE -> R.string.dt_aterrizaje
        // Returning from inside the when leaves the composable before the label is drawn, so a
        // NINGUNO state shows no runway section at all.
        Aproximacion.Estado.Momento.NINGUNO -> return
    }))
    Caja(p) {
        Dato(p, stringResource(R.string.dt_sobre_pista),
            stringResource(R.string.dt_sobre_pista_valor, Unidades.altura(e.alturaSobrePistaM) ?: 0, Unidades.rotuloAltura),
            stringResource(R.string.dt_sobre_pista_pie, ref.etiqueta, Unidades.miles(ref.elevacionFt ?: 0)))
        // The runway row appears only when Aproximacion matched a runway, and its note only when a
        // threshold was found.
        e.pista?.let { pista ->
            Dato(p, stringResource(R.string.dt_pista),
                stringResource(R.string.dt_pista_valor, pista.nombre, Unidades.miles(pista.largoM)),
                e.cabecera?.let { stringResource(R.string.dt_en_pista, it.id) })
        }
        Dato(p, stringResource(R.string.dt_velocidad), "${Unidades.velocidad(pos.velKmH)} ${Unidades.rotuloVelocidad}")
        val fpm = pos.verticalPiesMin
        Dato(p, stringResource(R.string.dt_vertical),
            if (fpm < 0) stringResource(R.string.dt_vertical_baja, Unidades.miles(-fpm))
            else stringResource(R.string.dt_vertical_valor, Unidades.miles(fpm)))
        // El viento del METAR guardado de ese aeropuerto, descompuesto contra la cabecera alineada.
        val metar = clima?.aerodromos?.find { it.icao == ref.icao }
        val de = metar?.vientoDe
        val kt = metar?.vientoKt
        if (de != null && kt != null) {
            // Without a threshold there is nothing to measure the wind against, so componentes is
            // null and the row shows only direction and speed.
            val componentes = e.cabecera?.let { c ->
                val angulo = Math.toRadians(de - c.rumbo)
                // A negative cosine means the wind comes from behind: wind from 090° at 10 kt on
                // runway 270° gives -10, shown as a 10 kt tailwind.
                val frente = (kt * cos(angulo)).roundToInt()
                val cruzado = abs(kt * sin(angulo)).roundToInt()
                (if (frente >= 0) stringResource(R.string.dt_viento_frente, frente)
                 else stringResource(R.string.dt_viento_cola, -frente)) +
                    " · " + stringResource(R.string.dt_viento_cruzado, cruzado)
            }
            Dato(p, stringResource(R.string.dt_viento), stringResource(R.string.dt_viento_valor, de, kt), componentes)
        }
    }
    Spacer(Modifier.height(Esp.cuatro))
}

/** Grados enteros de 0 a 359, con tres cifras como en cabina: 5 → "005°". */
private fun grados(g: Double): String = "%03d°".format(g.roundToInt() % 360)

/** Una fila de la tabla de rumbos: rótulo y dos columnas. */
@Composable
private fun Fila3(p: Paleta, rotulo: String, a: String, b: String, cabeza: Boolean = false) {
    // Header rows use the secondary colour and label size; data rows use normal text and body
    // size.
    val color = if (cabeza) p.texto2 else p.texto
    val tam = if (cabeza) Tipo.rotulo else Tipo.cuerpo
    Row(Modifier.fillMaxWidth().padding(vertical = Esp.uno), verticalAlignment = Alignment.CenterVertically) {
        // The label column gets weight 1.2 against 1 for each value, so it is slightly wider than
        // either heading column.
        Text(rotulo, color = p.texto2, fontSize = Tipo.chico, modifier = Modifier.weight(1.2f))
        Text(a, color = color, fontSize = tam, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        Text(b, color = color, fontSize = tam, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Rotulo(paleta: Paleta, texto: String) {
    // Labels are uppercased here, so the string resources can keep normal case.
    Text(texto.uppercase(), color = paleta.texto2, fontSize = Tipo.rotulo, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(Esp.uno))
}

@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    // Every block's content is laid out in this full-width column over a translucent surface
    // colour.
    Column(
        Modifier.fillMaxWidth().background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(Esp.tres))
            .padding(Esp.tres),
        content = contenido
    )
}

/** Etiqueta a la izquierda, valor a la derecha y, si hay, una nota debajo. */
@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String, nota: String? = null) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge of the row.
    Row(
        Modifier.fillMaxWidth().padding(vertical = Esp.uno),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(etiqueta, color = paleta.texto2, fontSize = Tipo.cuerpo)
        Text(valor, color = paleta.texto, fontSize = Tipo.cuerpo, fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace)
    }
    // The note goes under the row and only when given, so rows without one keep their compact
    // height.
    if (nota != null) Text(nota, color = paleta.texto2, fontSize = Tipo.chico)
}
