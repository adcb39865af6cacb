/*
 * Handles Firebase Cloud Messaging callbacks. A new token goes to FcmRegistrar along with register
 * and unregister calls, the token record and a session check. A data push is parsed first. A state
 * event only forces a widget refresh. Any other event loads the couple and the bestie flag on a
 * one-shot single-thread executor, then maps the push and posts a notice.
 */
package com.selmelio.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selmelio.app.signin.PrefsNameStore
import com.selmelio.app.widget.refreshWidgetNow
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Receives FCM traffic: registers new tokens with the server and turns data pushes
 * into widget refreshes or local notifications.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // When FirebaseSetup reports disabled, nothing is built and the token is not offered.
        if (!FirebaseSetup.enabled(this)) return
        val store = SecretStore(filesDir, KeystoreKeyProvider())
        val api = Api(store)
        // Register is passed as a function reference and unregister as a lambda. The last lambda
        // reports true only while the store holds a session.
        FcmRegistrar(api::registerFcm, { fcmToken, session -> api.unregisterFcm(fcmToken, session) },
            PrefsPushToken(this), { store.session != null }).offer(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data that PushPayload.parse turns into null is dropped with no widget refresh and no
        // notice.
        val push = PushPayload.parse(message.data) ?: return
        // State pushes only refresh the widget and post nothing.
        if (push.event == "state") {
            refreshWidgetNow(applicationContext, partnerOnly = true)
            return
        }
        val store = SecretStore(applicationContext.filesDir, KeystoreKeyProvider())
        // Load the couple and the bestie flag off the main thread, bounded by OPEN_SECONDS;
        // on failure or timeout the notice is mapped without a couple.
        val executor = Executors.newSingleThreadExecutor()
        val (couple, bestie) = try {
            executor.submit(Callable {
                val api = Api(store)
                // With no session, no bonds request is made, and a failed request also yields
                // null. In both cases bond is null and isBestie returns true.
                val bonds = if (store.session != null) runCatching { api.bonds() }.getOrNull() else null
                val bond = bonds?.find { it.id == push.bondId }
                PushOpening.load(api, store, PrefsNameStore(applicationContext),
                    push.event, bond, push.bondId) to isBestie(push.bondId, bonds)
            }).get(OPEN_SECONDS, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // This fallback matches isBestie's default: no couple, and the bond is treated as a
            // bestie's.
            null to true
        } finally {
            // Interrupts a task still running after a timeout so the worker thread ends with this
            // call.
            executor.shutdownNow()
        }
        // A null result from PushMapper.map means no notification is posted.
        PushMapper.map(push, couple, bestie)?.let {
            PushNotifier.post(applicationContext, it, push.event, push.letterId)
        }
    }

    companion object {
        const val EXTRA_EVENT = "com.selmelio.app.push.EVENT"
        private const val OPEN_SECONDS = 5L

        /** False only when the bond is a known partner bond; unknown bonds count as a bestie's. */
        fun isBestie(bondId: String?, bonds: List<Bond>?): Boolean {
            // For example, with bonds [A partner, B other kind], A gives false, while B, an
            // unlisted C or a null id give true.
            if (bonds == null || bondId == null) return true
            return bonds.none { it.id == bondId && it.kind == Bond.Kind.PARTNER }
        }
    }
}
