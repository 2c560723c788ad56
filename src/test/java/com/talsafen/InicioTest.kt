/*
 * Drives the app's start: MainActivity is launched under Robolectric with location permission
 * already granted, and the test waits for the welcome screen to show LISTO and then enters. One
 * GPS fix over Madrid is fed through the LocationManager shadow, and the main screen must then
 * show a node reading Madrid and the trip button.
 */
package com.talsafen

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The app's start: MainActivity loads the bases, the welcome screen lists them, and entering shows the main screen. */
@RunWith(AndroidJUnit4::class)
class InicioTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val regla = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule runs this grant before the activity rule starts MainActivity, so the permission is
     * already in place at launch; only fine location is granted here.
     */
    @get:Rule val cadena: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }).around(regla)

    @Test fun deLaBienvenidaALaPantallaPrincipal() {
        regla.waitUntil(120_000) { regla.onAllNodesWithText("LISTO").fetchSemanticsNodes().isNotEmpty() }
        // The last four bases loaded, as the welcome screen lists them.
        regla.onNodeWithText("radioayudas", substring = true).assertExists()
        regla.onNodeWithText("LISTO").performClick()

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.42; longitude = -3.70; altitude = 3_000.0; speed = 120f; bearing = 90f
            accuracy = 8f; time = System.currentTimeMillis()
        })
        // The fix sits at Madrid's centre; up to ten seconds are allowed for it to travel from the
        // shadow to the screen as a node reading Madrid.
        regla.waitUntil(10_000) { regla.onAllNodesWithText("Madrid").fetchSemanticsNodes().isNotEmpty() }
        regla.onNodeWithText(app.getString(R.string.pp_mi_viaje)).assertExists()
    }
}
