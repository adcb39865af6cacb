/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, an AAR
 * Maven can't put on the class path here): a Service that hands pushes to its subclass.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Base of the app's push service. A push reaches the service as a start Intent whose string extras
 * are the message's data (the system, or a test acting for it, starts the service); each one is
 * passed to [onMessageReceived]. New tokens never come, as FCM can't be reached from here.
 */
abstract class FirebaseMessagingService : Service() {

    /** Called with a new registration token for this device. */
    open fun onNewToken(token: String) {}

    /** Called with each push delivered to this service. */
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
            onMessageReceived(RemoteMessage(data))
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
