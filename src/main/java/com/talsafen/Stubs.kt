package com.talsafen
import androidx.compose.runtime.Composable
@Composable fun PantallaAvionica(p: Paleta, posicion: Posicion?, carga: Fuerzas.Carga?, aguja: Brujula.Lectura?, vuelo: Vuelo?, alVolver: () -> Unit) {}
@Composable fun PantallaDatos(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit, alAnadir: () -> Unit, viaje: List<Vuelo>) {}
@Composable fun PantallaClima(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit) {}
