package com.talsafen

import android.app.Application
import java.io.File
import org.osmdroid.config.Configuration

/**
 * Inicializa la configuración global de OSMDroid una sola vez, antes de
 * cualquier pantalla. Las tiles quedan en el directorio propio de la app.
 */
class TalsaFenApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val conf = Configuration.getInstance()
        // Tile servers identify requests by this user agent.
        conf.userAgentValue = packageName
        conf.osmdroidBasePath = File(filesDir, "mapa")
        // Under filesDir, which is app-private storage.
        conf.osmdroidTileCache = File(filesDir, "mapa/mosaicos")
    }
}
