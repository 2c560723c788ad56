package com.talsafen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Servicio en primer plano que mantiene viva la grabación de posiciones con
 * el celular en el bolsillo, con la pantalla apagada.
 *
 * El servicio es dueño de la ubicación ([Ubicacion]) y de los satélites
 * ([Satelites]): al arrancar los enciende, al morir los apaga, así nunca
 * queda el GPS prendido sin el servicio.
 */
class ServicioGrabacion : Service() {

    private var desdeUltimoAviso = 0
    private var cielo: Cielo? = null
    private lateinit var ubicacion: Ubicacion
    private lateinit var satelites: Satelites

    override fun onCreate() {
        super.onCreate()
        Textos.iniciar(applicationContext)
        crearCanal()
        // Each new point is saved with the latest sky reading. That reading is null until the
        // first one arrives.
        satelites = Satelites(this).also { sat -> sat.alCambiar = { cielo = it } }
        ubicacion = Ubicacion(this).also { gps ->
            gps.alCambiar = { pos ->
                Grabador.anotar(pos, cielo)
                // La notificación se refresca cada 10 puntos.
                desdeUltimoAviso += 1
                if (desdeUltimoAviso >= 10) {
                    // The counter resets here, so the notification refreshes on points 10, 20, 30
                    // and so on.
                    desdeUltimoAviso = 0
                    notificar()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, banderas: Int, id: Int): Int {
        // The stop action ends the recording and the service. START_NOT_STICKY keeps the system
        // from bringing it back.
        if (intent?.action == ACCION_PARAR) {
            // Botón "parar" de la notificación.
            Grabador.parar()
            stopSelf()
            return START_NOT_STICKY
        }
        // A service started with startForegroundService must call startForeground quickly, so it
        // goes before the sensors are turned on.
        arrancarEnPrimerPlano()
        ubicacion.encender()
        satelites.encender()
        Registro.anotar("servicio", "grabación en segundo plano encendida")
        // With START_STICKY the system may recreate the service with a null intent. The null
        // action falls through to a normal start.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Both sources are turned off here, so the GPS is not left running after the service ends.
        ubicacion.apagar()
        satelites.apagar()
        Registro.anotar("servicio", "grabación en segundo plano apagada")
        // La grabación terminó: los vuelos pendientes se suben (si el envío está encendido), fuera del hilo principal.
        Thread { Envio.mandarPendientes(applicationContext) }.start()
        super.onDestroy()
    }

    /** Pasa a primer plano declarando el tipo de servicio de ubicación (Android 10+). */
    private fun arrancarEnPrimerPlano() {
        val notificacion = construirNotificacion()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                ID_NOTIFICACION,
                notificacion,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(ID_NOTIFICACION, notificacion)
        }
    }

    private fun notificar() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(ID_NOTIFICACION, construirNotificacion())
    }

    private fun construirNotificacion(): Notification {
        // Request codes 0 and 1 keep the two PendingIntents separate. FLAG_IMMUTABLE is required
        // on Android 12 and later.
        val abrir = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val parar = PendingIntent.getService(
            this,
            1,
            Intent(this, ServicioGrabacion::class.java).setAction(ACCION_PARAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CANAL)
            .setContentTitle(getString(R.string.serv_titulo))
            .setContentText(getString(R.string.serv_puntos, Grabador.cantidad))
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(abrir)
            .addAction(Notification.Action.Builder(null, getString(R.string.serv_parar), parar).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun crearCanal() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, keeping any settings the user changed.
        if (nm.getNotificationChannel(CANAL) != null) return
        val canal = NotificationChannel(
            CANAL,
            getString(R.string.serv_canal),
            NotificationManager.IMPORTANCE_LOW
        )
        canal.description = getString(R.string.serv_canal_desc)
        canal.setShowBadge(false)
        nm.createNotificationChannel(canal)
    }

    companion object {
        private const val CANAL = "grabacion"
        private const val ID_NOTIFICACION = 1
        private const val ACCION_PARAR = "com.talsafen.PARAR_GRABACION"

        /** Arranca el servicio en primer plano. */
        fun encender(contexto: Context) {
            contexto.startForegroundService(Intent(contexto, ServicioGrabacion::class.java))
        }

        /** Baja el servicio. */
        fun apagar(contexto: Context) {
            contexto.stopService(Intent(contexto, ServicioGrabacion::class.java))
        }
    }
}
