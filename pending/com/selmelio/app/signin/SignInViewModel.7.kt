/*
 * Drives the sign-in screens by keeping one SignInState in a MutableStateFlow, which starts out
 * busy. Simple actions either change that state or pass straight to KeyTakeover. The launching
 * methods run their suspend versions in viewModelScope. A key move that succeeds ends in carryOn.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.R
import com.selmelio.core.api.ApiError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SignInViewModel(
    // Dispatcher the email calls run on.
    private val io: CoroutineDispatcher,
    private val keys: KeyTakeover,
) : ViewModel() {

    /**
     * Every change goes through update, so each copy builds on the latest state rather than on a
     * stale read.
     */
    private val _state = MutableStateFlow(SignInState(busy = true))

    /**
     * This is set only after an email sign-in call returns without throwing, so resendNow does
     * nothing until then.
     */
    private var email: String? = null

    fun openEmail() = _state.update { it.copy(screen = Screen.EmailEntry, message = null, resent = false) }

    fun closeEmail() = _state.update { it.copy(screen = Screen.Welcome, message = null) }

    fun dismissMessage() = _state.update { it.copy(message = null, resent = false) }

    fun googleFailed() = _state.update { it.copy(message = Message.Res(R.string.sign_in_google_failed)) }

    fun retryResume() {
        viewModelScope.launch { resume() }
    }

    fun moveKeys() = keys.showCode()

    fun keysBack() = keys.back()

    fun scannerFailed() = keys.scannerFailed()

    fun askFresh() = keys.askFresh()

    fun cancelFresh() = keys.cancelFresh()

    fun scanned(text: String) {
        viewModelScope.launch { takeKeysNow(text) }
    }

    fun startFresh() {
        viewModelScope.launch { startFreshNow() }
    }

    /** Takes the keys from the scanned text and carries on if it took. */
    internal suspend fun takeKeysNow(text: String) {
        if (keys.take(text)) carryOn()
    }

    /** Confirms the fresh-key question and carries on if it took. */
    internal suspend fun startFreshNow() {
        // An ApiError from confirmFresh ends the flow as expired. carryOn runs only when
        // confirmFresh returned true.
        val moved = try {
            keys.confirmFresh()
        } catch (failure: ApiError) {
            expired(); return
        }
        if (moved) carryOn()
    }

    private suspend fun carryOn() {
        // The state is marked busy before afterSession runs. A 401 ApiError counts as expired, and
        // any other status counts as unreachable.
        _state.update { it.copy(busy = true) }
        try {
            afterSession()
        } catch (failure: ApiError) {
            if (failure.status == 401) expired() else cantReach()
        }
    }

    internal suspend fun startEmailNow(address: String) {
        // The cleaned value is the one that is sent, stored in email and shown, so a later resend
        // uses exactly the same form.
        val cleaned = address.trim().lowercase()
        if (!busy()) return
        attempt {
            withContext(io) { auth.emailSignIn(cleaned) }
            email = cleaned
            _state.update { it.copy(screen = Screen.EmailCode, emailOf = cleaned) }
        }
    }

    internal suspend fun resendNow() {
        // If startEmailNow has never completed, there is no stored address and resend returns
        // without a call.
        val address = email ?: return
        attempt { withContext(io) { auth.emailSignIn(address) } }
    }

}
