package com.talsafen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a tappable selector card with an uppercase caption and a main label.
@Composable
private fun Selector(paleta: Paleta, titulo: String, detalle: String?,
                     textoVacio: String, onClick: () -> Unit) {
    Column {
        Text(titulo.uppercase(), color = paleta.texto2, fontSize = 10.sp,
             fontWeight = FontWeight.SemiBold, letterSpacing = 1.1.sp)
        Spacer(Modifier.height(5.dp))
        // Background and clickable come before padding, so the rounded fill and the tap area both
        // cover the whole card, padding included.
        Box(Modifier.fillMaxWidth().background(paleta.superficie, RoundedCornerShape(10.dp))
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 15.dp)) {
            // A null detalle shows textoVacio as a placeholder in the secondary colour, at a
            // smaller size and normal weight, so it reads as unset.
            Text(detalle ?: textoVacio, color = if (detalle != null) paleta.texto else paleta.texto2,
                 fontSize = if (detalle != null) 16.sp else 13.5.sp,
                 fontWeight = if (detalle != null) FontWeight.Medium else FontWeight.Normal)
        }
    }
}
