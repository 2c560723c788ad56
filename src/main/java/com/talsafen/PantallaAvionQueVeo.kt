/*
 * Works out, with no network use, how far away the plane the camera points at is and which named
 * place lies beneath it, from an assumed cruising altitude, the device position and a compass
 * reading. PantallaAvionQueVeo keeps the chosen altitude in remembered state, offers three presets
 * and passes the value to Medicion. Medicion turns the camera elevation into straight-line and
 * ground distance with trigonometry. When a position exists and Lugares is loaded, it corrects the
 * magnetic heading with the declination, projects the ground distance along that bearing and names
 * the nearest place. A fixed reference table and the shared Rotulo and Caja styling complete the
 * screen.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * "¿Qué avión veo?": con una altura estimada, la posición y la lectura de la
 * brújula, calcula a qué distancia está el avión al que apunta la cámara y qué
 * lugar queda debajo de él. Sin red.
 */
@Composable
fun PantallaAvionQueVeo(
    p: Paleta,
    posicion: Posicion?,
    lectura: Brujula.Lectura?,
    alVolver: () -> Unit
) {
    // Altura estimada de referencia → la calculadora.
    var alturaKm by remember { mutableDoubleStateOf(11.0) }

    // The background sits outside the scroll and the padding inside it, so the padding scrolls
    // with the content while the background always fills the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.fondo)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // alturaKm lives only in remember, so leaving this screen through alVolver discards the
        // chosen altitude and it starts again at 11 km.
        Text(
            stringResource(R.string.qv_volver),
            color = p.acento,
            fontSize = 14.sp,
            modifier = Modifier.clickable { alVolver() }
        )
        Spacer(Modifier.height(14.dp))

        Text(
            stringResource(R.string.qv_titulo),
            color = p.texto,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 31.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.qv_como),
            color = p.texto2,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Spacer(Modifier.height(18.dp))

        // ── 0) Altura estimada (alimenta la calculadora) ──
        Rotulo(p, stringResource(R.string.qv_altura_rotulo))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each preset pairs an altitude in km with its label; tapping assigns that exact
            // value, so alturaKm only ever holds 11.0, 6.0 or 3.0.
            listOf(
                11.0 to R.string.qv_alt_crucero,
                6.0 to R.string.qv_alt_media,
                3.0 to R.string.qv_alt_baja
            ).forEach { (km, etiqueta) ->
                val elegida = abs(alturaKm - km) < 0.01
                // The 0.01 tolerance compares doubles without relying on exact equality; because
                // only the three preset values are assigned, exactly one tile is highlighted,
                // starting with the 11 km one.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(
                            if (elegida) p.acento.copy(alpha = 0.22f)
                            else p.superficie.copy(alpha = 0.25f),
                            RoundedCornerShape(10.dp)
                        )
                        .clickable { alturaKm = km }
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The preset is rounded for display, so 11.0 shows as 11.
                    Text(
                        stringResource(R.string.qv_km, km.roundToInt()),
                        color = if (elegida) p.acento else p.texto,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Text(
                        stringResource(etiqueta),
                        color = p.texto2,
                        fontSize = 10.sp,
                        lineHeight = 13.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // ── 1) Medición en vivo (ángulo + la cuenta de la distancia) ──
        Medicion(p, posicion, lectura, alturaKm)
        Spacer(Modifier.height(20.dp))

        // ── 2) Tabla: ángulo → en línea recta / por el suelo ──
        Rotulo(p, stringResource(R.string.qv_tabla_rotulo))
        // The table values are fixed and do not follow alturaKm; for the 30°, 10° and 5° rows they
        // equal 11 / tan(angle) rounded, giving 19, 62 and 126.
        Caja(p) {
            Text(
                stringResource(R.string.qv_tabla_pie),
                color = p.texto2,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(10.dp))
            // The divider is drawn before every row except the first, so no line sits above the
            // first row or below the last.
            TABLA.forEachIndexed { i, fila ->
                if (i > 0) HorizontalDivider(color = p.borde.copy(alpha = 0.45f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        stringResource(fila.anguloId),
                        color = p.texto,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(66.dp)
                    )
                    // Any km of 1000 or more prints the short horizon text instead of a number;
                    // only the 9999 row reaches this branch.
                    Text(
                        if (fila.km >= 1000) stringResource(R.string.qv_horizonte_corto)
                        else stringResource(R.string.qv_km_valor, fila.km),
                        color = p.acento,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.width(74.dp)
                    )
                    Text(
                        stringResource(fila.ejemploId),
                        color = p.texto2,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // ── 3) Letra chica ──
        Text(
            stringResource(R.string.qv_letra_chica),
            color = p.texto2,
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Holds a string resource for the angle, a fixed distance in km and a string resource for the
 * example.
 */
private data class Fila(val anguloId: Int, val km: Int, val ejemploId: Int)

/**
 * Rows are ordered from steepest to flattest angle and are shown in this order.
 */
private val TABLA = listOf(
    Fila(R.string.qv_a_cenit, 11, R.string.qv_e_cenit),
    Fila(R.string.qv_a_45, 11, R.string.qv_e_45),
    Fila(R.string.qv_a_30, 19, R.string.qv_e_30),
    Fila(R.string.qv_a_10, 62, R.string.qv_e_10),
    Fila(R.string.qv_a_5, 126, R.string.qv_e_5),
    Fila(R.string.qv_a_hor, 9999, R.string.qv_e_hor)
)

/** Medición viva: el ángulo en grande y, según la altura, la distancia en recta
 *  + lo que queda DEBAJO del avión. Acá entra el "está encima de X". */
@Composable
private fun Medicion(
    paleta: Paleta,
    posicion: Posicion?,
    lectura: Brujula.Lectura?,
    alturaKm: Double
) {
    /**
     * The heading is drawn even when there is no compass reading, so the section keeps its place
     * on screen.
     */
    Rotulo(paleta, stringResource(R.string.qv_ahora))
    /**
     * With no reading, only the no-sensor message is shown and the early return skips every
     * calculation below.
     */
    if (lectura == null) {
        Caja(paleta) {
            Text(
                stringResource(R.string.qv_sin_sensor),
                color = paleta.texto2,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
        return
    }
    // Elevación a la que mira la cámara.
    val elevacion = lectura.elevacionCamara
    /**
     * Everything below this point depends on lectura not being null.
     */
    Caja(paleta) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                Text(stringResource(R.string.qv_elevacion), color = paleta.texto2, fontSize = 11.sp)
                Text(
                    stringResource(R.string.qv_grados, elevacion.roundToInt()),
                    color = paleta.texto, fontSize = 30.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(stringResource(R.string.qv_apuntando), color = paleta.texto2, fontSize = 11.sp)
                // Shows the magnetic heading as read, rounded, with its Geo.rosa label; the
                // declination correction is applied only when computing the point under the plane.
                Text(
                    stringResource(
                        R.string.qv_rumbo_valor,
                        lectura.rumboCamara.roundToInt(),
                        Geo.rosa(lectura.rumboCamara)
                    ),
                    color = paleta.texto, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace
                )
            }
        }
        // An unreliable reading only adds a warning; the distances are still computed from it.
        if (!lectura.confiable) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.qv_sin_calibrar),
                color = paleta.alerta, fontSize = 11.5.sp, lineHeight = 16.sp
            )
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = paleta.borde)
        Spacer(Modifier.height(12.dp))

        // Flat angles are cut off because tan and sin approach zero and the distance explodes: at
        // 1° and 11 km the ground distance would be 11 / 0.01746 ≈ 630 km. Negative elevations
        // also fall into the first branch.
        when {
            elevacion < 1.0 -> Text(
                stringResource(R.string.qv_al_piso),
                color = paleta.texto2, fontSize = 13.sp, lineHeight = 19.sp
            )
            elevacion < 5.0 -> Text(
                stringResource(R.string.qv_muy_bajo),
                color = paleta.texto, fontSize = 14.sp, lineHeight = 20.sp
            )
            else -> {
                // Worked example: at 11 km altitude and 30° elevation, sin gives 11 / 0.5 = 22 km
                // straight-line and tan gives 11 / 0.577 ≈ 19 km over the ground. At 90° the
                // ground distance nears 0 and the straight line equals the altitude.
                val rad = Math.toRadians(elevacion)
                val sueloKm = alturaKm / tan(rad)
                val rectaKm = alturaKm / sin(rad)
                Text(stringResource(R.string.qv_esta_a), color = paleta.texto2, fontSize = 12.sp)
                Text(
                    stringResource(R.string.qv_km_grande, rectaKm.roundToInt()),
                    color = paleta.acento, fontSize = 42.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
                )
                Text(
                    stringResource(R.string.qv_en_linea_recta),
                    color = paleta.texto2, fontSize = 11.sp, lineHeight = 16.sp
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.qv_por_el_suelo, sueloKm.roundToInt()),
                    color = paleta.texto, fontSize = 13.sp
                )
                // "Está encima de <lugar>": desde tu posición, con el rumbo
                // verdadero (magnético + declinación) y la distancia por el
                // suelo, el punto bajo el avión y el lugar más cercano a él.
                if (posicion != null && Lugares.cargado) {
                    // The declination depends on place, height in metres and time, so all four
                    // position fields are passed.
                    val dec = Magnetico.declinacion(
                        posicion.lat, posicion.lon, posicion.alturaM, posicion.momento
                    )
                    // Adding 360 before the modulo keeps the bearing in 0–360 when the declination
                    // makes the sum negative, because Kotlin's % keeps the sign of the dividend.
                    // For example, a heading of 5 with a declination of −12 gives (−7 + 360) % 360
                    // = 353.
                    val rumboVerdadero = (lectura.rumboCamara + dec + 360.0) % 360.0
                    // The point is projected from the user's position along the true bearing by
                    // the ground distance, not the straight-line distance, because that is the
                    // spot directly under the plane.
                    val (latBajo, lonBajo) = Geo.destino(
                        posicion.lat, posicion.lon, rumboVerdadero, sueloKm
                    )
                    // If masCercano returns null, the whole "above" block, including its divider,
                    // is left out.
                    Lugares.masCercano(latBajo, lonBajo)?.let { cerca ->
                        Spacer(Modifier.height(12.dp))
                        HorizontalDivider(color = paleta.borde)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.qv_encima_de),
                            color = paleta.texto2, fontSize = 12.sp
                        )
                        Text(
                            cerca.lugar.nombre,
                            color = paleta.texto, fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The distance shown here is from the projected point to the place, not
                        // from the user, rounded to whole km.
                        Text(
                            stringResource(
                                R.string.qv_encima_pie,
                                cerca.lugar.pais,
                                cerca.distanciaKm.roundToInt()
                            ),
                            color = paleta.texto2, fontSize = 11.sp, lineHeight = 16.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small spaced section label; the trailing 6 dp gap is part of it, so callers add no spacing of
 * their own before the content.
 */
@Composable
private fun Rotulo(paleta: Paleta, texto: String) {
    Text(texto, color = paleta.texto2, fontSize = 9.5.sp,
        fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp)
    Spacer(Modifier.height(6.dp))
}

/**
 * Full-width translucent rounded panel; the content runs in ColumnScope, so its children stack
 * vertically and can use Column modifiers.
 */
@Composable
private fun Caja(paleta: Paleta, contenido: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paleta.superficie.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) { contenido() }
}
