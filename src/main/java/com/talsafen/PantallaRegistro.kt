/*
 * Draws the diagnostics tab, which has three parts: a route-recording panel with its saved files,
 * the raw event log in a scroll box, and buttons to clear or share that log. Reads from Registro
 * are cached and keyed on the refrescar counter. Reads from Grabador are also keyed on a
 * one-second tick that runs while the tab is composed. Each tap first changes Grabador,
 * ServicioGrabacion or Registro, then bumps refrescar so the affected values are read again in the
 * same frame. Sharing goes through two private helpers that wrap an ACTION_SEND intent in a
 * chooser: one sends a CSV file through a FileProvider URI, and the other sends the log as plain
 * text.
 */
package com.talsafen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlinx.coroutines.delay
import java.io.File

/**
 * Pestaña de diagnóstico. Muestra el registro de eventos en pantalla y deja
 * compartirlo sin salir de la app.
 * No se mandan los datos a ningún sitio; los comparte la persona, si quiere.
 */
@Composable
fun PantallaRegistro(p: Paleta, alVolver: () -> Unit) {
    val contexto = LocalContext.current
    // The counter's value is never shown. It is only a remember key, and any tap that changes data
    // increments it so the cached reads below are taken again.
    var refrescar by remember { mutableIntStateOf(0) }
    // The log text and line count are cached until refrescar changes or the screen leaves
    // composition. Lines that Registro gains while the tab is open appear only after a tap bumps
    // refrescar.
    val texto = remember(refrescar) { Registro.texto() }
    val lineas = remember(refrescar) { Registro.cantidad() }

    // La grabación se pinta al vuelo: latidos y estado, para saber que anda sin
    // obligar a compartir nada. Se refresca sola mientras la pestaña está abierta.
    var segundosEnPantalla by remember { mutableIntStateOf(0) }
    // The loop is keyed on Unit, so it starts once each time the tab enters composition and is
    // cancelled when it leaves. delay suspends instead of blocking, and each pass advances the
    // tick that keys the recorder reads.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            segundosEnPantalla++
        }
    }
    // Recorder state is read again when the tick changes, so the count shown can lag by up to one
    // second; the status is also read again when a tap bumps refrescar, so the button toggles.
    val grabando = remember(segundosEnPantalla, refrescar) { Grabador.grabando }
    // The count is keyed on the tick alone. After a tap starts recording, the number shown is the
    // one cached at the last tick until the next second passes.
    val latidos = remember(segundosEnPantalla) { Grabador.cantidad }
    // The saved-file list is queried again every second and after every tap, so new or deleted
    // files show up without leaving the tab.
    val guardados = remember(segundosEnPantalla, refrescar) { Grabador.listar(contexto) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.fondo)
            .safeDrawingPadding()
    ) {
        // Barra superior con atrás.
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(stringResource(R.string.reg_titulo), color = p.texto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.reg_lineas, lineas), color = p.texto2, fontSize = 12.sp)
            }
            Text(
                stringResource(R.string.volver),
                color = p.acento,
                fontSize = 14.sp,
                modifier = Modifier.clickable { alVolver() }
            )
        }

        // Panel de grabación de recorrido. Se comparte fichero a fichero.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .background(p.superficie, RoundedCornerShape(10.dp))
                .padding(14.dp)
        ) {
            Text(
                stringResource(R.string.reg_grabar),
                color = p.texto2, fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp
            )
            Spacer(Modifier.height(6.dp))
            // The branch follows the grabando snapshot taken at the last tick or tap, not a live
            // read of the recorder.
            if (grabando) {
                Text(
                    stringResource(R.string.reg_puntos, latidos),
                    color = p.acento, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    stringResource(R.string.reg_grabando),
                    color = p.texto2, fontSize = 11.5.sp, lineHeight = 16.sp
                )
            } else {
                Text(
                    stringResource(R.string.reg_detenido),
                    color = p.texto, fontSize = 16.sp, fontWeight = FontWeight.Medium
                )
                Text(
                    stringResource(R.string.reg_detenido_pie),
                    color = p.texto2, fontSize = 11.5.sp, lineHeight = 16.sp
                )
            }
            Spacer(Modifier.height(12.dp))
            // Stopping shuts the service and then the recorder, while starting begins the recorder
            // and then the service. Bumping refrescar afterwards re-reads grabando at once, so the
            // label and colour flip on the tap instead of up to a second later.
            Button(
                onClick = {
                    if (grabando) {
                        ServicioGrabacion.apagar(contexto)
                        Grabador.parar()
                    } else {
                        Grabador.empezar(contexto)
                        ServicioGrabacion.encender(contexto)
                    }
                    refrescar++
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (grabando) p.alerta else p.acento,
                    contentColor = Color(0xFF0A2647)
                )
            ) {
                Text(
                    stringResource(if (grabando) R.string.reg_parar else R.string.reg_empezar),
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Últimos ficheros, cada uno con su botón de compartir.
            if (guardados.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.reg_guardados),
                    color = p.texto2, fontSize = 9.5.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp
                )
                // At most the first six files, in the order listar returns them, get a row. The
                // delete prompt below counts every file, so with nine saved files it shows six
                // rows and asks about nine.
                for (f in guardados.take(6)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Only the exact prefix and suffix are stripped, so "recorrido-x.csv"
                            // shows as "x". A name without them is shown unchanged.
                            val corto = f.name.removePrefix("recorrido-").removeSuffix(".csv")
                            Text(corto, color = p.texto, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                            // Integer division rounds the size down, so 1023 bytes shows as 0 KB
                            // and 2047 bytes as 1 KB.
                            Text(
                                stringResource(R.string.reg_kb, (f.length() / 1024).toInt()),
                                color = p.texto2, fontSize = 10.5.sp
                            )
                        }
                        Text(
                            stringResource(R.string.reg_compartir),
                            color = p.acento,
                            fontSize = 12.5.sp,
                            modifier = Modifier.clickable { compartirArchivo(contexto, f) }
                        )
                    }
                }
                // Borrar los grabados. Pide confirmación antes de hacerlo.
                var confirmarBorrado by remember { mutableStateOf(false) }
                Spacer(Modifier.height(12.dp))
                // The confirmation flag is remembered inside the non-empty branch. When the list
                // empties and the branch leaves composition, the flag is dropped, and it starts
                // again as false the next time files appear.
                if (!confirmarBorrado) {
                    Text(
                        stringResource(R.string.reg_borrar_todos),
                        color = p.texto2, fontSize = 12.sp,
                        modifier = Modifier.clickable { confirmarBorrado = true }
                    )
                } else {
                    Text(
                        stringResource(R.string.reg_borrar_confirmar, guardados.size),
                        color = p.alerta, fontSize = 12.sp, lineHeight = 17.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            stringResource(R.string.reg_si_borrar),
                            color = p.alerta, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable {
                                // After deleting, the prompt is closed and refrescar is bumped, so
                                // guardados is re-read at once. If it comes back empty, the whole
                                // saved-files section disappears.
                                Grabador.borrarTodo(contexto)
                                confirmarBorrado = false
                                refrescar++
                            }
                        )
                        Text(
                            stringResource(R.string.reg_no),
                            color = p.texto2, fontSize = 13.sp,
                            modifier = Modifier.clickable { confirmarBorrado = false }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // El registro, en una caja con scroll, del diagnóstico en bruto.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .background(p.superficie, RoundedCornerShape(10.dp))
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
        ) {
            // ifBlank also catches a log that holds only whitespace, so in that case the
            // placeholder string is shown instead.
            Text(
                text = texto.ifBlank { stringResource(R.string.reg_vacio) },
                color = p.texto,
                fontSize = 10.5.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp
            )
        }

        // Acciones.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.reg_privacidad),
                color = p.texto2,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Clearing the log bumps refrescar, so the text and the line count in the header
                // are re-read together.
                OutlinedButton(
                    onClick = { Registro.limpiar(); refrescar++ },
                    modifier = Modifier.weight(1f)
                ) { Text(stringResource(R.string.borrar), color = p.texto2) }
                // The shared body is built at tap time from Registro, so it can hold lines the
                // cached text on screen does not yet show.
                Button(
                    onClick = { compartir(contexto) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = p.acento,
                        contentColor = Color(0xFF0A2647)
                    )
                ) { Text(stringResource(R.string.reg_compartir)) }
            }
        }
    }
}

/**
 * The whole share is wrapped in runCatching. If building the content URI or starting the chooser
 * throws, the error is written to Registro under "grabador" and the screen keeps running. The
 * result is not used by the caller.
 */
private fun compartirArchivo(contexto: Context, archivo: File) = runCatching {
    // The authority, package name plus ".archivos", has to match a FileProvider the app declares.
    // FileProvider also refuses files outside the paths that provider is set up to serve.
    val uri = FileProvider.getUriForFile(contexto, contexto.packageName + ".archivos", archivo)
    val envio = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, Textos.de(R.string.reg_asunto_archivo, archivo.name))
        // This flag lets the app picked in the chooser read the content URI without a storage
        // permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    contexto.startActivity(Intent.createChooser(envio, "Compartir el recorrido"))
}.onFailure { Registro.anotar("grabador", "no se pudo compartir ${archivo.name}: ${it.message}") }

private fun compartir(contexto: Context) {
    // The body is the Registro header, a newline, and then the full log as it stands at the moment
    // of the tap.
    val cuerpo = Registro.encabezado() + "\n" + Registro.texto()
    val envio = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // Only text is attached here, with no stream and no URI grant, so the receiving app gets
        // the log inline.
        putExtra(Intent.EXTRA_SUBJECT, Textos.de(R.string.reg_asunto_diag))
        putExtra(Intent.EXTRA_TEXT, cuerpo)
    }
    contexto.startActivity(Intent.createChooser(envio, Textos.de(R.string.reg_compartir_titulo)))
}
