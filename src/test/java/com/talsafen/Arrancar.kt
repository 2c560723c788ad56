package com.talsafen

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talsafen.stubs.ServidorSuplente
import java.io.File
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the app as the Android host would; here the host is Robolectric. The stand-in server of
 * stubs/ comes up and `talsafen.servidor` points the app at it; the host grants location, offers
 * a validated unmetered network, creates TalsaFenApp and MainActivity, and feeds a GPS fix and a
 * GNSS status through its shadows. The welcome screen and then the main screen are drawn to PNG
 * files, whose paths it prints. Not part of the test run: `mvn -B test -Dtest=Arrancar`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp-xhdpi")
class Arrancar {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val regla = createAndroidComposeRule<MainActivity>()

    /** What the host has ready before the app starts: the server, the permission, the network. */
    @get:Rule val host: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("talsafen.servidor", ServidorSuplente().arrancar().url)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val red = ShadowNetworkCapabilities.newInstance()
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(red).addCapability(it) }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, red)
            // A trip saved earlier: Madrid to New York, in the air for three hours.
            Aeropuertos.cargar(app)
            val salida = ZonedDateTime.now(ZoneOffset.UTC).minusHours(3)
            Guardado.guardar(app, listOf(Vuelo(Aeropuertos.porCodigo("MAD")!!, Aeropuertos.porCodigo("JFK")!!,
                salida, salida.plusHours(8).plusMinutes(30), "IB6251", "23K")))
        }
    }).around(regla)

    @Test fun arrancar() {
        regla.waitUntil(180_000) { regla.onAllNodesWithText("LISTO").fetchSemanticsNodes().isNotEmpty() }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.2; longitude = -32.0; altitude = 11_280.0; speed = 250f; bearing = 280f
            accuracy = 8f; time = System.currentTimeMillis()
        })
        shadowOf(lm).simulateGnssStatus(GnssStatus.Builder().apply {
            for (i in 1..12) addSatellite(if (i % 3 == 0) GnssStatus.CONSTELLATION_GALILEO else GnssStatus.CONSTELLATION_GPS,
                i, 20f + 2 * i, 10f + 6 * i, 30f * i, true, true, i <= 9, false, 0f, false, 0f)
        }.build())
        regla.waitForIdle()
        println("bienvenida: " + foto("bienvenida"))
        regla.onNodeWithText("LISTO").performClick()
        regla.waitForIdle()
        println("principal: " + foto("principal"))
    }

    /** The screen as it is drawn now, into a PNG under target/. */
    private fun foto(nombre: String): String {
        val vista = regla.activity.window.decorView
        val bitmap = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bitmap))
        val archivo = File("target/pantallas/$nombre.png").absoluteFile.apply { parentFile.mkdirs() }
        archivo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return archivo.path
    }
}
