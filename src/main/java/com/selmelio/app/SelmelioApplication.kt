/*
 * Runs process-wide setup once when the app starts. Firebase is set up first, then the
 * notification channels, and both receive the Application itself as their context.
 */
package com.selmelio.app

import android.app.Application
import android.content.Context

import com.selmelio.app.push.FirebaseSetup
import com.selmelio.app.push.PushNotifier

/**
 * Custom [Application] that starts Firebase + notification-channel setup.
 */
class SelmelioApplication : Application() {
  override fun onCreate() {
    super.onCreate()

    val context: Context = this

    // Initialize Firebase.
    FirebaseSetup.start(context)

    // Ensure the notification channels exist.
    PushNotifier.ensureChannels(context)
  }
}
