/*
 * Brings up the default Firebase app from options built in code and reads the FCM registration
 * token. start must run before enabled can report true, and currentToken checks enabled first, so
 * when start was skipped or failed every call returns false or null. Exceptions from Firebase are
 * caught rather than thrown.
 */
package com.selmelio.app.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The client half of the push wiring: configures Firebase in code and reports
 * whether push is even possible in this process. Every entry point is
 * defensive — failures degrade to "no push" instead of crashing.
 */
object FirebaseSetup {
    /** The [FirebaseOptions] to configure Firebase with, or null when any
     *  value is blank — the app then runs with push switched off. */
    fun firebaseOptions(
        appId: String,
        projectId: String,
        apiKey: String,
        senderId: String,
    ): FirebaseOptions? {
        // Any single blank field yields null, which makes start skip initialisation, so push stays
        // off.
        if (listOf(appId, projectId, apiKey, senderId).any { it.isBlank() }) return null
        return FirebaseOptions.Builder()
            .setApplicationId(appId)
            .setProjectId(projectId)
            .setApiKey(apiKey)
            .setGcmSenderId(senderId)
            .build()
    }

    /** Initialise the default Firebase app unless one already exists. */
    fun start(context: Context) {
        try {
            // Checking for existing apps keeps a second start in the same process from
            // initialising again.
            if (FirebaseApp.getApps(context).isEmpty()) {
                val options = firebaseOptions(
                    appId = "YOUR_FIREBASE_APP_ID",
                    projectId = "YOUR_FIREBASE_PROJECT_ID",
                    apiKey = "YOUR_FIREBASE_API_KEY",
                    senderId = "YOUR_FIREBASE_SENDER_ID",
                )
                if (options != null) FirebaseApp.initializeApp(context, options)
            }
        } catch (_: Exception) {
            // Push simply stays off.
        }
    }

    /** Whether Firebase came up in this process. */
    fun enabled(context: Context): Boolean = try {
        FirebaseApp.getApps(context).isNotEmpty()
    } catch (_: Exception) {
        false
    }

    /**
     * The current device registration token, or null when push is off
     * or FCM has nothing to give.
     */
    suspend fun currentToken(context: Context): String? {
        if (!enabled(context)) return null
        return suspendCancellableCoroutine { cont ->
            try {
                // The task completes asynchronously; a failed task resumes with null, and the
                // isActive check avoids resuming a coroutine that was cancelled while waiting.
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (cont.isActive) {
                        cont.resume(if (task.isSuccessful) task.result else null)
                    }
                }
            } catch (_: Exception) {
                // The call threw before any listener was added, so resuming here with null is what
                // releases the suspended caller.
                if (cont.isActive) cont.resume(null)
            }
        }
    }
}
