package com.talsafen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Campo de texto de una línea con su etiqueta en mayúsculas encima. */
@Composable
private fun CampoTexto(
    paleta: Paleta,
    etiqueta: String,
    valor: String,
    ejemplo: String,
    onValueChange: (String) -> Unit,
) {
    Column {
        // uppercase() is locale-invariant, so labels convert the same on every device language.
        Text(
            etiqueta.uppercase(),
            color = paleta.texto2,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.1.sp,
        )
        Spacer(Modifier.height(5.dp))
        OutlinedTextField(
            value = valor,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(ejemplo, color = paleta.texto2, fontSize = 14.sp) },
            colors = coloresCampo(paleta),
        )
    }
}

/** Una línea de dato con etiqueta tenue y su valor. */
@Composable
private fun Dato(paleta: Paleta, etiqueta: String, valor: String) {
    // Top alignment keeps the label level with the first line when a long value wraps.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The trailing space separates label from value, since the Row adds no spacing between
        // children.
        Text("$etiqueta ", color = paleta.texto2, fontSize = 13.sp)
        Text(valor, color = paleta.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun coloresCampo(paleta: Paleta): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = paleta.texto,
    unfocusedTextColor = paleta.texto,
    cursorColor = paleta.acento,
    focusedBorderColor = paleta.acento,
    unfocusedBorderColor = paleta.borde,
    errorBorderColor = paleta.alerta,
)
