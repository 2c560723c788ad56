/*
 * Checks that every id in the listed R classes resolves to a packaged resource with the matching
 * name. It also checks that the explanation screen shows its title and a line built from the
 * current cruise position.
 */
package com.talsafen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The packaged resources, read through R.java's ids by a screen that shows them. */
@RunWith(AndroidJUnit4::class)
class RecursosTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun cadaIdDeRJavaTieneSuRecurso() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (tipo in listOf(R.string::class.java, R.color::class.java, R.drawable::class.java, R.mipmap::class.java, R.style::class.java, R.xml::class.java))
            // Each static int field is read by reflection and looked up with getResourceEntryName,
            // which throws if no resource has that id. Underscores become dots on both sides,
            // because dotted resource names appear with underscores in R fields, so only the names
            // are compared.
            for (campo in tipo.fields) assertEquals(campo.name.replace('_', '.'), res.getResourceEntryName(campo.getInt(null)).replace('_', '.'))
    }

    @Test
    fun laExplicacionMuestraSusTextosConElDatoDelMomento() {
        val pos = Posicion(40.0, -3.0, 11_000.0, 850.0, 90.0, 5f, verticalMs = 0.0,
            giroGradosSeg = 0.0, fase = Fase.CRUCERO, momento = 0L)
        regla.setContent { PantallaExplicacion(p = NOCHE, posicion = pos, vuelo = null, alVolver = {}) }
        // 11 000 m is about 36 000 ft, so the line with the live value starts with FL3.
        // performScrollTo brings it into view before it is checked.
        regla.onNodeWithText("Tu dato ahora: FL3", substring = true).performScrollTo().assertExists()
        regla.onNodeWithText("Explicaciones").assertExists()
    }
}
