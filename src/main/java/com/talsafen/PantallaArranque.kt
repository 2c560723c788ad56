package com.talsafen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pantalla de arranque: el horizonte artificial se nivela y la brújula da una vuelta
 * mientras se muestran los mensajes de carga. Al terminar se llama a [alTerminar].
 */
@Composable
fun PantallaArranque(
    p: Paleta,
    pasos: List<String>,   // mensajes de carga
    listo: Boolean,        // ya terminó la carga
    alTerminar: () -> Unit
) {
    // Los instrumentos arrancan desalineados y se reencuadran.
    val pitch = remember { Animatable(-1f) }   // -1 → 0: el horizonte se desplaza hasta quedar nivelado
    // This is in degrees because rotate takes degrees.
    val roll = remember { Animatable(-24f) }   // alabeo lateral inicial, hacia 0 (alineado)
    // 360° draws the same as 0°, so the needle ends where it started.
    val rumbo = remember { Animatable(0f) }    // 0 → 360 (una vuelta: reinicia la brújula)
    val minimoCumplido = remember { mutableStateOf(false) }

    // sonidoOn is read from Sonido only when the screen is first remembered. From then on it
    // changes only through the toggle below.
    val context = LocalContext.current
    // Estado del sonido, leído al entrar en la pantalla.
    val sonidoOn = remember { mutableStateOf(Sonido.encendido(context)) }

    // The Unit key runs this once per entry into composition. coroutineScope waits for all four
    // children, and leaving the screen cancels them.
    LaunchedEffect(Unit) {
        // Sonido de arranque en paralelo a la animación.
        launch { Sonido.arranque(context) }
        // Las tres animaciones y el tiempo mínimo de despliegue corren a la vez.
        coroutineScope {
            // Nivela el horizonte (~1,5 s).
            launch { pitch.animateTo(0f, tween(1500, easing = FastOutSlowInEasing)) }
            // Corrige el alabeo (~1,75 s).
            launch { roll.animateTo(0f, tween(1750, easing = FastOutSlowInEasing)) }
            // Brújula: una vuelta que la reinicia (~2,1 s).
            launch { rumbo.animateTo(360f, tween(2100, easing = FastOutSlowInEasing)) }
            // Tiempo mínimo antes de poder salir.
            launch {
                // This is longer than the slowest tween (2100 ms), so every animation has finished
                // before an automatic exit. The earliest such exit is 2500 + 600 = 3100 ms after
                // entry.
                delay(2500)
                minimoCumplido.value = true
            }
        }
    }

    // Permite salir solo cuando ya animó lo mínimo Y los datos están listos.
    LaunchedEffect(listo, minimoCumplido.value) {
        // Both keys restart this effect, so it proceeds only once the 2500 ms minimum has passed
        // and loading is done. If listo turns false during the 600 ms wait, the restart cancels
        // the pending exit.
        if (listo && minimoCumplido.value) {
            Sonido.listo(context)
            delay(600)  // deja ver el mensaje de listo
            alTerminar()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.fondo)
            .clickable { alTerminar() }   // tocar la pantalla para saltarse el arranque
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.ar_marca), color = p.texto,
            fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp
        )
        Spacer(Modifier.height(40.dp))

        // — Instrumento: horizonte artificial + brújula reiniciándose —
        Canvas(modifier = Modifier.size(190.dp)) {
            val r = size.minDimension / 2f
            val cx = size.width / 2f
            val cy = size.height / 2f

            // El horizonte se recorta a la caja del instrumento: al alabear gira sin desbordarse.
            clipRect(0f, 0f, size.width, size.height) {
                // Gira con el alabeo: al nivelarse, la línea queda horizontal.
                rotate(roll.value, pivot = Offset(cx, cy)) {
                    // Desplazamiento del cielo/suelo con el pitch.
                    val desplaz = r * 0.55f * pitch.value
                    // The value goes from cy - 0.55·r at pitch -1 to cy at pitch 0. For example,
                    // with r = 100 px the line starts 55 px above centre and ends at centre.
                    val y = cy + desplaz
                    // Cielo (sobre la línea) y suelo (bajo la línea), amplios para cubrir al girar.
                    drawRect(Color(0xFF14508C), Offset(-r, -r), Size(size.width + 2 * r, y + r))
                    drawRect(Color(0xFF6B4A2A), Offset(-r, y), Size(size.width + 2 * r, size.height + 2 * r))
                    // Línea de horizonte
                    drawLine(Color.White, Offset(-r, y), Offset(size.width + r, y), strokeWidth = 3f)
                }
            }
            // El borde rodea la esfera, fijo y por encima del horizonte.
            drawCircle(p.borde, radius = r - 2f, style = Stroke(width = 3f))

            val naranja = Color(0xFFFF9E3D)

            // Aguja de rumbo (la brújula da una vuelta hasta 360°)
            rotate(rumbo.value, pivot = Offset(cx, cy)) {
                // The needle is a 16 px tick just inside the rim. It points straight up at both 0°
                // and 360°.
                drawLine(naranja, Offset(cx, cy - r + 4f), Offset(cx, cy - r + 20f), strokeWidth = 4f)
            }

            // Símbolo fijo de avión (por encima del horizonte)
            drawLine(naranja, Offset(cx - 30f, cy), Offset(cx - 10f, cy), strokeWidth = 4f)
            drawLine(naranja, Offset(cx + 10f, cy), Offset(cx + 30f, cy), strokeWidth = 4f)
            drawCircle(naranja, radius = 4f, center = Offset(cx, cy))
        }

        Spacer(Modifier.height(36.dp))

        // Progreso: los últimos mensajes de carga
        Box(Modifier.height(112.dp).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the four most recent messages are shown. An empty list shows nothing, and the
            // fixed 112 dp Box keeps the layout from shifting as lines appear.
            pasos.takeLast(4).forEach { linea ->
                Text(
                    linea, color = p.texto2, fontSize = 12.5.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(Modifier.height(4.dp))
            }
            }
        }

        Text(
            stringResource(if (listo) R.string.ar_listo else R.string.ar_calibrando),
            color = p.acento, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp
        )

        Spacer(Modifier.height(14.dp))

        // Controles discretos: aviso de "tocar para saltar" y sonido ON/OFF.
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
            Text(
                stringResource(R.string.ar_saltar), color = p.texto2.copy(alpha = 0.55f),
                fontSize = 11.sp
            )
            Text(
                stringResource(if (sonidoOn.value) R.string.ar_sonido_si else R.string.ar_sonido_no),
                color = p.texto2.copy(alpha = 0.75f), fontSize = 11.sp,
                modifier = Modifier.clickable {
                    // The local state flips first, then Sonido receives the new value, so the
                    // label and Sonido stay in step.
                    sonidoOn.value = !sonidoOn.value
                    Sonido.cambiar(context, sonidoOn.value)
                }
            )
        }
    }
}
