package com.talsafen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RecursosTest {
    @get:Rule val regla = createComposeRule()

    @Test
    fun laBitacoraMuestraSusTextos() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        regla.setContent { PantallaBitacora(p = NOCHE, alVolver = {}) }
        regla.onNodeWithText(app.getString(R.string.bi_titulo)).assertExists()
    }
}
