/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging, whose
 * service can't be reached from here). FCM can't be reached from here, so asking for a token fails.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

/** Entry point to Firebase Cloud Messaging for this process. */
class FirebaseMessaging private constructor() {

    /** The device's registration token; FCM is out of reach, so the task fails. */
    val token: Task<String>
        get() = Task(null, IOException("the FCM service can't be reached"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
