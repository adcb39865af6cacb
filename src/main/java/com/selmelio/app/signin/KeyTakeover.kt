/*
 * Runs the sign-in step that either carries an identity over from another device or replaces it
 * with a fresh one, publishing progress as a state flow. Callers start with begin. They then use
 * showCode and take with the scanned text, or askFresh and confirmFresh, while the other methods
 * reset parts of this. Both paths end by handing keys to the secret store on io.
 */
package com.selmelio.app.signin

import com.selmelio.app.R
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.KeyMove
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.MePatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Moves an existing identity onto this device: a code is shown for the old device, which
 * answers with an encrypted payload. The received identity is only adopted when its public
 * key matches the one the server knows. [newKey] makes the keys used for receiving and for
 * starting fresh.
 */
class KeyTakeover(
    private val api: Api,
    private val store: SecretStore,
    private val io: CoroutineDispatcher,
    private val newKey: () -> IdentityKey = { IdentityKey() },
) {

    private val _state = MutableStateFlow(KeyTakeoverState())
    val state: StateFlow<KeyTakeoverState> = _state.asStateFlow()

    // Receiving key from the last showCode; take clears it first, so each shown code gets one
    // attempt.
    private var receiver: IdentityKey? = null
    // Public key text from begin that a received identity must equal.
    private var serverKey: String? = null

    fun begin(serverKey: String) {
        receiver = null
        this.serverKey = serverKey
        _state.value = KeyTakeoverState()
    }

    fun showCode() {
        val key = newKey()
        receiver = key
        _state.value = KeyTakeoverState(KeyStep.ShowCode, code = KeyMove.request(key.publicKey))
    }

    fun scannerFailed() {
        _state.update { it.copy(scannerDown = true) }
    }

    fun back() {
        receiver = null
        _state.value = KeyTakeoverState()
    }

    suspend fun take(text: String): Boolean {
        if (_state.value.busy) return false
        // One try per receiver: a payload that fails to open or decode starts over.
        val key = receiver
        receiver = null
        _state.update { it.copy(busy = true) }
        // No receiver, or any failure inside such as a null from base64UrlBytes reaching !!,
        // leaves carried null and ends in NotThatOne.
        val carried = key?.let {
            runCatching {
                val payload = KeyMove.Payload.decode(KeyMove.open(text, it)) ?: error("payload")
                Triple(
                    IdentityKey(payload.identity.base64UrlBytes()!!),
                    payload.keys.map { k -> CoupleKey(k.base64UrlBytes()!!) },
                    payload.verified,
                )
            }.getOrNull()
        }
        // Only an identity matching the server's public key is adopted.
        val carry = carried?.takeIf { (moved, _, _) -> moved.publicKeyText == serverKey }
        if (carry == null) {
            _state.value = KeyTakeoverState(KeyStep.NotThatOne)
            return false
        }
        val (identity, keys, verified) = carry
        withContext(io) { store.adopt(identity, keys, verified) }
        // busy stays true after success, so cancelFresh is then ignored until clear.
        _state.update { it.copy(busy = true, announce = R.string.keys_moved_a11y) }
        return true
    }

    fun askFresh() {
        receiver = null
        // Dropping the receiver stops an earlier code from being taken.
        _state.update { it.copy(step = KeyStep.ConfirmFresh, code = null, busy = false, message = null) }
    }

    fun cancelFresh() {
        if (_state.value.busy) return
        _state.value = KeyTakeoverState()
    }

    /** Replaces the identity with a fresh key on the server and locally, dropping couple keys. True on success. */
    suspend fun confirmFresh(): Boolean {
        // Only runs from the confirm step and never twice at once.
        if (_state.value.step != KeyStep.ConfirmFresh || _state.value.busy) return false
        _state.update { it.copy(busy = true, message = null) }
        val fresh = newKey()
        try {
            // The server gets the new public key first, so a failed call leaves the stored
            // identity untouched.
            withContext(io) { api.updateMe(MePatch(fresh.publicKeyText)) }
        } catch (e: ApiError) {
            // A 401 clears busy without a message and is rethrown; any other status shows the
            // offline notice and returns false.
            _state.update {
                it.copy(
                    busy = false,
                    message = if (e.status == 401) null
                    else Message.Res(R.string.resume_offline),
                )
            }
            if (e.status == 401) throw e
            return false
        }
        // Couple keys and verified entries are dropped.
        withContext(io) { store.adopt(fresh, emptyList(), emptyMap()) }
        _state.update { it.copy(announce = R.string.keys_fresh_done_a11y) }
        return true
    }

    // Unlike clear, keeps the state, so the last announce stays visible.
    fun finish() {
        receiver = null
        serverKey = null
    }

    fun clear() {
        receiver = null
        serverKey = null
        _state.value = KeyTakeoverState()
    }
}
