/*
 * Turns sign-in screen events into coroutines on viewModelScope, with each public entry launching
 * a suspend worker such as refreshNow or verifyNow. Pairing results decide the next screen: a key
 * returned by refresh switches state to the key-move screen, while no key syncs the pair screen
 * and flushes pending visits.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.core.crypto.PairingLink
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SignInViewModel : ViewModel() {

    /** Starts practice pairing, then syncs the pair screen. */
    fun startPractice() {
        viewModelScope.launch {
            pairing.startPractice()
            syncPairScreen()
        }
    }

    /** Normalises a typed invite code and opens it when it has 6 to 8 letters or digits. */
    fun acceptCode(text: String) {
        // Example: "ab-12 cd" becomes "AB-12 CD" and then "AB12CD", six characters, so it passes
        // the length check.
        val clean = text.uppercase().filter { it.isLetterOrDigit() }
        // Shorter or longer codes are dropped silently, with no state change.
        if (clean.length !in 6..8) return
        viewModelScope.launch { openNow(PairingLink.Parsed(PairingLink.Kind.Invite(clean), null)) }
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    /**
     * Refreshes pairing. A returned key starts the key move; otherwise the pair screen is
     * synced and pending visits are flushed.
     */
    internal suspend fun refreshNow() {
        val used = pairing.refresh()
        if (used != null) {
            keys.begin(used)
            _state.update {
                // These copy arguments are positional, so they depend on the state class's
                // parameter order.
                it.copy(Screen.MoveKeys, false, null)
            }
        } else {
            syncPairScreen()
            visit.flushNow()
        }
    }

    fun dismissPairNotice() = pairing.dismissNotice()
    fun dismissPairWarning() = pairing.dismissWarning()
    fun dismissPairMessage() = pairing.dismissMessage()

    fun startEmail(address: String) {
        viewModelScope.launch { startEmailNow(address) }
    }

    fun resend() {
        viewModelScope.launch { resendNow() }
    }

    fun verify(code: String) {
        viewModelScope.launch { verifyNow(code) }
    }

    fun google(idToken: String) {
        viewModelScope.launch { signInWithGoogle(idToken) }
    }

    fun dev(name: String) {
        viewModelScope.launch { devSignIn(name) }
    }

    private var resumeStarted = false
    /**
     * Starts the returning-user resume.
     */
    fun resumeIfSignedIn() {
        // The flag is set before launching, so repeated calls never start a second resume.
        if (resumeStarted || !_state.value.resuming) return
        resumeStarted = true
        viewModelScope.launch { resume() }
    }
}
