/*
 * Stand-in for com.google.firebase.FirebaseApp (firebase-common, whose
 * service can't be reached from here). Starting the app needs no network, so it works as on a phone.
 */
package com.google.firebase

import android.content.Context

/** The Firebase app of this process, started from [FirebaseOptions]. */
class FirebaseApp private constructor(private val options: FirebaseOptions) {

    companion object {
        /** The one default app, once started. */
        private var default: FirebaseApp? = null

        /** The apps started in this process: the default one, or none. */
        @JvmStatic
        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(default)

        /** Starts the default app; a process has at most one, so a second start throws. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(default == null) { "the default FirebaseApp is already started" }
            return FirebaseApp(options).also { default = it }
        }
    }
}
