package com.talsafen
import androidx.compose.runtime.Composable
@Composable fun Pantalla(posicion: Posicion?, cielo: Cielo?, vuelo: Vuelo?, cantidadTramos: Int, problemaVuelo: String?, baseLista: Boolean, hayPermiso: Boolean, alPedirPermiso: () -> Unit, alAbrirViaje: () -> Unit, alAbrirRegistro: () -> Unit, alAbrirAvionica: () -> Unit, alAbrirDatos: () -> Unit, alAbrirClima: () -> Unit, alAbrirAvionQueVeo: () -> Unit, alAbrirBitacora: () -> Unit, alAbrirExplicacion: () -> Unit) {}
@Composable fun PantallaAvionica(p: Paleta, posicion: Posicion?, carga: Fuerzas.Carga?, aguja: Brujula.Lectura?, vuelo: Vuelo?, alVolver: () -> Unit) {}
@Composable fun PantallaDatos(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit, alAnadir: () -> Unit, viaje: List<Vuelo>) {}
@Composable fun PantallaClima(p: Paleta, vuelo: Vuelo?, posicion: Posicion?, alVolver: () -> Unit) {}
