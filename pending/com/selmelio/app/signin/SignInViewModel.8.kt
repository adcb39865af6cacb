/*
 * Signs a user in by emailed code, Google ID token or developer name, and resumes a stored
 * session. Each sign-in path passes the busy() gate, runs the network call on the io dispatcher,
 * then hands the session to begin() or the ApiError to fail(). Progress and errors are published
 * through _state.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import com.selmelio.app.daily.DiaryModel
import com.selmelio.core.DiaryStateStore
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.SessionResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SignInViewModel(
    val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    val diaryStateStore: DiaryStateStore?,
    private val io: CoroutineDispatcher,
    modelScope: CoroutineScope,
) : ViewModel() {
    /** Address the sign-in code was sent to; null until a code has been requested. */
    private var email: String? = null

    /**
     * Each change is made with update and copy, so fields it does not name are kept.
     */
    private val _state = MutableStateFlow(SignInState())

    private val diary = DiaryModel(api, store, io, modelScope)

    // ---------------------------------------------------------- email code

    internal suspend fun verifyNow(code: String) {
        // With no code requested yet, verification returns silently.
        val email = email ?: return
        // Only exactly six ASCII digits pass, so "12345" or "12a456" returns without a network
        // call.
        if (code.length != 6 || !code.all { it in '0'..'9' }) return
        // When busy() returns false, the attempt stops before any request.
        if (!busy()) return
        try {
            val session = withContext(io) { api.emailVerify(email, code) }
            // Reached only on success, since an ApiError jumps to fail(); a later verify then
            // needs a fresh code request.
            this.email = null
            _state.update { it.copy(code = "") }
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- Google

    internal suspend fun signInWithGoogle(idToken: String) {
        if (!busy()) return
        try {
            val session = withContext(io) { api.signInWithGoogle(idToken) }
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- dev

    /**
     * Signs in through the developer endpoint under the given name,
     * falling back to a default name when it is blank.
     */
    internal suspend fun devSignIn(name: String) {
        // Trimming happens before the busy check, so "  Ada " is sent as "Ada" and "   " becomes
        // "Juno".
        val trimmed = name.trim().ifEmpty { "Juno" }
        if (!busy()) return
        try {
            val session = withContext(io) { api.devSignIn(trimmed) }
            // The name is saved only after the endpoint returns a session.
            names.setName(trimmed)
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- session

    /** Picks up a stored session, if there is one, and continues from it. */
    internal suspend fun resume() {
        if (store.getSession() == null) return
        // let yields diary, so it is foregrounded only when diaryStateStore is non-null.
        diaryStateStore?.let { diary }?.foreground()
        _state.update { it.copy(loading = true, error = null, codeSent = false, restoring = true) }
        try {
            afterSession()
        } catch (e: ApiError) {
            // Only a 401 ends the session; any other error is reported as unreachable
            if (e.status == 401) expired() else cantReach()
        }
    }

}
