/*
 * Keeps the backend's push registration in step with the session, sharing the last-sent token
 * through PushTokenStore between offer, which registers, and signOut, which unregisters.
 */
package com.selmelio.app.push

import com.selmelio.core.api.ApiError

/**
 * Ships the device's FCM registration to the backend, idempotently.
 * Push is best-effort: a token the backend refuses is not remembered.
 */
class FcmRegistrar(
    private val register: (String) -> Unit,
    private val unregister: (String, String) -> Unit,
    private val sentToken: PushTokenStore,
    private val hasSession: () -> Boolean,
) {
    /**
     * Hand the registrar a (possibly refreshed) token and send it — but only
     * when there is a session and it differs from what we already shipped.
     */
    fun offer(token: String) {
        if (token.isEmpty() || !hasSession() || sentToken.sent == token) return
        try {
            register(token)
            // Recorded only after register returns, so a thrown ApiError leaves the store
            // unchanged.
            sentToken.sent = token
        } catch (_: ApiError) {
            // Best-effort: leaving it unremembered means it's offered again later.
        }
    }

    /**
     * Forget the token: run the returned cleanup with the session token,
     * once the caller is safely signed out.
     */
    fun signOut(session: String?): (() -> Unit)? {
        val token = sentToken.sent ?: return null
        // Cleared even when there is no session, so the next offer after signing in registers
        // again.
        sentToken.sent = null
        if (session == null) return null
        return { unregister(token, session) }
    }
}
