/*
 * Stand-in for com.google.firebase.FirebaseOptions (firebase-common, whose
 * service can't be reached from here), with the builder calls app/push/FirebaseSetup makes.
 */
package com.google.firebase

/** The project settings a [FirebaseApp] is started with. */
class FirebaseOptions private constructor(
    private val applicationId: String?,
    private val projectId: String?,
    private val apiKey: String?,
    private val gcmSenderId: String?,
) {
    /** Collects the settings one by one. */
    class Builder {
        private var applicationId: String? = null
        private var projectId: String? = null
        private var apiKey: String? = null
        private var gcmSenderId: String? = null

        fun setApplicationId(value: String): Builder = apply { applicationId = value }

        fun setProjectId(value: String): Builder = apply { projectId = value }

        fun setApiKey(value: String): Builder = apply { apiKey = value }

        fun setGcmSenderId(value: String): Builder = apply { gcmSenderId = value }

        fun build(): FirebaseOptions = FirebaseOptions(applicationId, projectId, apiKey, gcmSenderId)
    }
}
