/*
 * Drives an account's pairing: creating and sharing invites, accepting one with its deep link,
 * starting a practice couple, polling /me, and confirming that a partner's public key matches the
 * key a link carried. Every couple the server returns passes through apply. It opens the couple
 * with a CoupleOpener and runs settle to decide verification and remember the key fingerprint. It
 * then publishes to the PairState flow, notifies widgets and callbacks, and may seal this device's
 * name under the couple key. A session epoch, bumped under sessionLock by endSession and clear,
 * lets slow calls drop their writes once the session changes, and interrupted link checks are kept
 * in the SecretStore for checkPending to resume.
 */
package com.selmelio.app.pair

import com.selmelio.app.R
import com.selmelio.app.signin.Message
import com.selmelio.app.signin.NameStore
import com.selmelio.app.widget.NoWidgets
import com.selmelio.app.widget.WidgetSink
import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.url
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.Envelope
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.PairingProof
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SealedLeave
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.crypto.sha256Hex
import com.selmelio.core.model.Change
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Invite
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.Profile

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Creating and accepting invites and checking the partner's link, owned by something that outlives the
 * screens that start them. [state] is what those screens draw from.
 *
 * Work that may race a session change reads [sessionEpoch] first and drops its writes when the epoch has
 * moved on ([clear], [endSession]).
 */
class PairingController internal constructor(
    private val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    private val io: CoroutineDispatcher,
    private val widgets: WidgetSink = NoWidgets,
    private val wraps: WrapStore = InMemoryWrapStore(),
    private val clock: () -> Instant = { Instant.now() },
    private val identity: () -> IdentityKey = { store.identity() },
) {
    /** True while an accept that carried a link is in flight, so [apply] keeps the link check pending. */
    @Volatile
    private var acceptingLink = false

    // Keeps checkPending from running twice at once; set before the check and cleared in its
    // finally.
    @Volatile
    private var checkingPending = false

    // Opener from the last successful apply: the source of the current sealing key and of event
    // opening; always reset together with lastSealed.
    private var lastOpener: CoupleOpener? = null
    // The couple as the server sent it, still sealed; check compares links against its partner key
    // and checkPending uses its id.
    private var lastSealed: CoupleState? = null

    /** Whether /me answered in the current session. */
    @Volatile
    var meAnswered = false
        private set

    // Set only while sealProfileIfNeeded uploads, so a repeated call during the upload returns
    // early instead of sending a second update.
    private var sealing = false

    // Bumped only under sessionLock by endSession and clear; callers capture it before a slow call
    // and compare after, e.g. a refresh that read 3 and sees 4 when api.me() returns writes
    // nothing.
    @Volatile
    var sessionEpoch = 0
        private set

    // Written by settle and read by apply right after, in the same locked block; it is ORed into
    // keyNotice, which stays up until dismissNotice.
    private var settleNotice = false

    /** Called when the server says the couple no longer exists. */
    var onBondGone: suspend () -> Unit = {}
    // Called with each opened couple by apply and again by finishCheck once a link check passes;
    // call sites swallow its exceptions.
    var onCouple: (CoupleState) -> Unit = {}
    // Receives the opened couple, or null when apply clears the couple.
    var onApplied: (CoupleState?) -> Unit = {}
    // Invoked after finishCheck clears the stored check and before any profile sealing.
    var onCheckPassed: suspend () -> Unit = {}

    // Starts from fresh(), so the stored wraps are present before anything else is set.
    private val _state = MutableStateFlow(fresh())
    val state: StateFlow<PairState> = _state.asStateFlow()

    // Guards the epoch and meAnswered, and makes apply and clear switch lastSealed, lastOpener and
    // state together.
    private val sessionLock = Any()

    /** Whether sealing with the key of the couple with this id is allowed. */
    var sealGuard: (String) -> Boolean = { true }

    /** Whether the couple with this id may be shown on widgets. */
    var widgetGuard: (String) -> Boolean = { true }

    // A blank PairState except for the two wraps, read back from WrapStore so they survive
    // clear().
    private fun fresh(): PairState =
        PairState(
            inviteWrap = wraps.inviteWrap,
            receivedWrap = wraps.receivedWrap
        )

    // Replaces only the invite; busy and message are untouched.
    fun setInvite(invite: Invite?) = _state.update { it.copy(invite = invite) }

    /** The invite link to share, replacing the invite first when it has expired. Null if there is none. */
    suspend fun shareUrl(): String? {
        val invite = _state.value.invite
        // A null invite also returns here, and inviteUrl then yields null; only an expired invite
        // falls through to createInvite.
        if (invite == null || invite.expiresAt.isAfter(clock())) return inviteUrl()
        createInvite()
        // If createInvite failed, state still holds the old expired invite, so the expiry test
        // below returns null; e.g. expiresAt 10:00 with the clock at 10:05.
        val fresh = _state.value.invite ?: return null
        if (!fresh.expiresAt.isAfter(clock())) return null // createInvite already reported the failure
        return inviteUrl()
    }

    /** Ask the server for an invite and take it on. */
    suspend fun createInvite() {
        // Clears any earlier message so the screen shows only this attempt's outcome.
        _state.update { it.copy(busy = true, message = null) }
        try {
            val invite = withContext(io) { api.createInvite() }
            _state.update { it.copy(invite = invite, busy = false) }
        } catch (e: ApiError) {
            // fail also clears busy, so the flag does not stay set after an ApiError.
            fail(e)
        }
    }

    /**
     * Start a practice couple without a partner. Publishes this device's public key first if the account
     * has none yet.
     */
    suspend fun startPractice() {
        // Returns without work while another busy action owns the state.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, message = null) }
        try {
            withContext(io) {
                // The key is published only when the server holds none; an existing different key
                // is left alone here.
                if (api.me().user.publicKey == null)
                    api.updateMe(MePatch(publicKey = identity().publicKeyText))
                // Applied with profile sealing on, so the name may be sealed to the practice
                // couple.
                apply(api.startPractice())
            }
        } catch (e: ApiError) {
            fail(e)
        } finally {
            // Clears busy even when a non-ApiError exception escapes and propagates.
            _state.update { it.copy(busy = false) }
        }
    }

    /** The link for the current invite, in the chosen wrap, or null when there is no invite. */
    fun inviteUrl(): String? = _state.value.invite?.code?.let { code ->
        PairingLink(PairingLink.Kind.Invite(code), identity().publicKey, store.linkSecret("invite:$code")).url(_state.value.inviteWrap)
    }

    // Same link shape as an invite, but the secret is taken under a "bestie:" label and the plain
    // url form is used instead of inviteWrap.
    fun bestieUrl(code: String): String =
        PairingLink(PairingLink.Kind.Invite(code), identity().publicKey, store.linkSecret("bestie:$code")).url

    /** The wrap this device puts on the invites it hands out. */
    fun setInviteWrap(wrap: EggWrap) {
        // Persisted before the flow update so a later fresh() after clear() keeps the choice.
        wraps.inviteWrap = wrap
        _state.update { it.copy(inviteWrap = wrap) }
    }

    /** Reset the wrap this device presents to the ribbon. */
    fun forgetInviteWrap() = setInviteWrap(EggWrap.RIBBON)

    /** Store the wrap the sender chose. */
    private fun keepReceived(wrap: EggWrap) {
        // Persisted as well, so the received wrap survives clear().
        wraps.receivedWrap = wrap
        _state.update { it.copy(receivedWrap = wrap) }
    }

    /** A link carrying this device's key and a fresh secret, with no invite code. */
    fun verifyUrl(): String =
        PairingLink(PairingLink.Kind.Verify, identity().publicKey, store.linkSecret("verify:${UUID.randomUUID()}", _state.value.couple?.id)).url

    /**
     * Accept an invite someone else made, and check the link that came with it.
     *
     * [link] is what the deep link carried: null if only the bare code arrived.
     */
    suspend fun acceptInvite(code: String, link: PairingLink?, wrap: EggWrap = EggWrap.RIBBON) {
        // Set before the accept, so an apply() arriving meanwhile keeps the link check pending.
        acceptingLink = link != null
        // Raised before the request so screens treat leaving as blocked while the server has not
        // yet answered.
        _state.update { it.copy(warning = null, message = null, busy = true, linkCheckPending = link != null) }
        try {
            try {
                withContext(io) {
                    val couple = api.acceptInvite(code)
                    // Persisted so the check can still be finished from the disk if this flow dies.
                    if (link != null) store.setPendingCheck(couple.id, link, wrap.rawValue)
                    // With a link, profile sealing waits until finishCheck confirms the partner
                    // key.
                    apply(couple, sealProfile = link == null)
                    // Without a link the sender's wrap is kept right away; with one it is kept
                    // only if the check passes.
                    if (link == null) keepReceived(wrap) else finishCheck(couple.id, link, wrap)
                }
                // busy is cleared here on success; on ApiError fail clears it, and the finally
                // clears it on any other way out.
                _state.update { it.copy(busy = false) }
            } catch (e: ApiError) {
                fail(e)
            }
        } finally {
            // Recomputed from disk, so a check still stored, e.g. after an exception following
            // setPendingCheck, keeps linkCheckPending true.
            acceptingLink = false
            _state.update { it.copy(linkCheckPending = owesCheck(it.couple?.id), busy = false) }
        }
    }

    /** Finish a link check this device still owes for the current couple, as stored on disk. */
    suspend fun checkPending() {
        // Resumes only for the last applied couple; with no couple or no stored check there is
        // nothing to do.
        val id = lastSealed?.id ?: return
        val (link, wrap) = store.pendingCheck(id) ?: return
        // Skips while an accept or a manual check owns the state, so this resume does not overlap
        // them.
        if (checkingPending || _state.value.busy || _state.value.checking) return
        checkingPending = true
        try {
            withContext(io) { finishCheck(id, link, EggWrap.of(wrap)) }
        } catch (_: ApiError) {
        } finally {
            checkingPending = false
        }
    }

    /**
     * Check [link] against the couple just joined. On a mismatch the couple is ended; on a match the
     * pending check is cleared and the profile is sealed if needed.
     */
    private suspend fun finishCheck(coupleId: String, link: PairingLink, wrap: EggWrap) {
        // check has already set the warning and any rejection; here the couple is ended on the
        // server and local traces dropped.
        if (!check(link)) {
            // If endCouple throws, the steps below are skipped and the pending check stays stored.
            api.endCouple()
            store.clearPendingCheck(coupleId)
            store.setLastSeen(coupleId, null)
            lastSealed = null
            lastOpener = null
            _state.update { it.copy(couple = null, verification = Verification.NotYet, warning = Warning.InviteMismatch) }
            return
        }
        store.clearPendingCheck(coupleId)
        // Cleared here too because checkPending runs this outside any accept.
        acceptingLink = false
        keepReceived(wrap)
        _state.update { it.copy(linkCheckPending = false) }
        // Fires again now that the link is confirmed, with the couple currently in state.
        _state.value.couple?.let { runCatching { onCouple(it) } }
        onCheckPassed()
        val sealed = lastSealed
        val opener = lastOpener
        // The profile sealing that acceptInvite skipped happens here, with the couple and opener
        // from the latest apply.
        if (sealed != null && opener != null) try { sealProfileIfNeeded(sealed, opener) } catch (_: ApiError) {}
    }

    // Reads the disk, so it also reflects checks left from earlier runs.
    private fun owesCheck(coupleId: String?): Boolean =
        coupleId != null && store.pendingCheck(coupleId) != null

    /** Check the partner's link against the key of the current couple. */
    suspend fun verifyPartner(link: PairingLink?) {
        // A null link means the deep link arrived cut off.
        if (link == null) {
            _state.update { it.copy(message = Message.Res(R.string.pair_link_cut_off)) }
            return
        }
        if (_state.value.couple == null) {
            _state.update { it.copy(message = Message.Res(R.string.pair_first)) }
            return
        }
        _state.update { it.copy(checking = true, warning = null, message = null) }
        try {
            // The result is ignored: on a mismatch check writes verification and warning itself,
            // and on a match applying the proof reply updates the state.
            withContext(io) { check(link) }
        } catch (e: ApiError) {
            // checking drops before fail so refresh and checkPending stop deferring.
            _state.update { it.copy(checking = false) }
            fail(e)
            return
        } finally {
            _state.update { it.copy(checking = false) }
        }
    }

    /**
     * Poll /me and apply the couple it carries.
     *
     * @return the public key the server holds for this account when it differs from this device's,
     * otherwise null.
     */
    suspend fun refresh(): String? {
        // Skips polling while an action owns the state, so a poll cannot overwrite its results
        // mid-flight.
        if (_state.value.busy || _state.value.checking) return null
        val epoch = sessionEpoch
        return try {
            val result = withContext(io) { api.me() }
            // The session changed during the call, so the answer is discarded.
            if (epoch != sessionEpoch) return null
            meAnswered = true
            // A server key that differs from this device's is returned before invite and couple
            // are applied; a missing server key counts as matching.
            result.user.publicKey?.takeIf { it != identity().publicKeyText }?.let { return it }
            // Rechecked under the lock so the invite write cannot land after a concurrent clear
            // resets state.
            synchronized(sessionLock) {
                if (epoch != sessionEpoch) return null
                _state.update { it.copy(invite = result.invite) }
            }
            // The captured epoch is passed on, so apply drops the couple too if the session ended
            // meanwhile.
            withContext(io) { apply(result.couple, epoch = epoch) }
            if (epoch == sessionEpoch) checkPending()
            null
        } catch (e: ApiError) {
            if (epoch != sessionEpoch) return null
            // Only a 404 with code not_found means the couple is gone; any other error returns
            // null just like success.
            if (e.status != 404 || e.code != "not_found") return null
            onBondGone()
            null
        }
    }

    // For callers that fetched /me themselves; the epoch they captured must still be live.
    fun markMeAnswered(epoch: Int) = synchronized(sessionLock) { if (epoch == sessionEpoch) meAnswered = true }

    /** Starts a new session: work from the old one stops writing state. */
    fun endSession() = synchronized(sessionLock) { sessionEpoch++; meAnswered = false }

    // Applies under the live epoch with sealing on; an ApiError from the sealing upload is
    // swallowed.
    fun refreshWith(couple: CoupleState) {
        try { apply(couple) } catch (_: ApiError) {}
    }

    /** The key to seal with now, or null when there is none or [sealGuard] refuses the current couple. */
    fun currentKey(): CoupleKey? {
        // With no couple in state, sealGuard is not consulted and the opener's key is returned as
        // is.
        val key = lastOpener?.currentKey ?: return null
        val id = _state.value.couple?.id
        if (id != null && !sealGuard(id)) return null
        return key
    }

    /** The current couple and its sealing key, taken together under the session lock. */
    fun sealingNow(): Pair<CoupleState, CoupleKey>? = synchronized(sessionLock) {
        // Reading couple and key under one lock keeps them from the same apply.
        val couple = _state.value.couple ?: return@synchronized null
        val key = lastOpener?.currentKey?.takeIf { sealGuard(couple.id) } ?: return@synchronized null
        couple to key
    }

    /** The opener of the last applied couple, if any. */
    val opener: CoupleOpener? get() = lastOpener

    /** Whether the current couple may be left. */
    val mayLeave: Boolean
        get() {
            val s = _state.value
            // Practice is passed as false here; the key check uses the opened couple in state.
            return SealedLeave.mayLeave(false, s.linkCheckPending, s.verification == Verification.Mismatch, s.couple?.let { keyFailedCheck(it) } ?: false)
        }

    /** Whether the given couple may be left. */
    fun sealedMayLeave(couple: CoupleState): Boolean {
        val s = _state.value
        // The pending check counts from disk for this id or from the live flag; a mismatch counts
        // only when this couple is the one in state.
        return SealedLeave.mayLeave(couple.practice, owesCheck(couple.id) || s.linkCheckPending, s.couple?.id == couple.id && s.verification == Verification.Mismatch, keyFailedCheck(couple))
    }

    private fun keyFailedCheck(couple: CoupleState): Boolean {
        // Without a partner key nothing can have failed.
        val raw = couple.partner.publicKey?.base64UrlBytes() ?: return false
        return SealedLeave.keyFailedCheck(
            couple.partner.proof, store.linkSecretRecords, couple.id,
            store.isRejected(couple.id, raw.sha256Hex()), raw, identity().publicKey,
        )
    }

    /** Apply what the server returned and give back the opened couple. */
    fun applyServer(sealed: CoupleState): CoupleState? {
        // Sealing off, so applying a server write's reply does not trigger another profile upload.
        apply(sealed, sealProfile = false)
        return _state.value.couple
    }

    /** Open a sealed couple without touching any state; null if it cannot be opened. */
    fun openBond(sealed: CoupleState): CoupleState? =
        runCatching {
            // Builds a throwaway opener: keys it adds are not stored and lastOpener is untouched.
            CoupleOpener(sealed.id, identity(), store.keyring(), Profile(names.getName() ?: "")).open(sealed)
        }.getOrNull()

    // Uses the last applied couple's opener and drops the sealed field from the result; null
    // without an opener.
    fun openEvent(event: GestureEvent): GestureEvent? = lastOpener?.openEvent(event)?.copy(sealedText = null)

    // Leaves couple null when there is none.
    fun setPartnerOnline(online: Boolean) =
        _state.update { s -> s.copy(couple = s.couple?.let { it.copy(partner = it.partner.copy(online = online)) }) }

    fun dismissNotice() = _state.update { it.copy(keyNotice = false) }

    fun dismissWarning() = _state.update { it.copy(warning = null) }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    // Like endSession it bumps the epoch, but it also drops the cached couple and opener and
    // resets state, keeping only the wraps.
    fun clear() { synchronized(sessionLock) { sessionEpoch++; meAnswered = false; lastSealed = null; lastOpener = null; _state.value = fresh() } }

    // The ApiError message is shown as plain text.
    private fun fail(e: ApiError) = _state.update { it.copy(message = Message.Text(e.message), busy = false) }

    /** Whether [link] carries the partner key of the last applied couple; records the outcome. */
    private suspend fun check(link: PairingLink): Boolean {
        // Without an applied couple the link cannot be checked, and no warning is set.
        val sealed = lastSealed ?: return false
        // With no partner key yet, the code skips to the mismatch warning without recording a
        // rejection.
        val key = sealed.partner.publicKey?.base64UrlBytes()
        if (key != null) {
            if (key.contentEquals(link.publicKey)) {
                // On a match the fingerprint is marked verified, then a proof from the link secret
                // and both keys is sent and the server's reply applied.
                store.setVerified(sealed.id, key.sha256Hex())
                val proof = PairingProof.proof(link.secret, identity().publicKey, link.publicKey)
                apply(api.putProof(proof), sealProfile = false)
                return true
            }
            // Recorded so settle and keyFailedCheck receive it as rejected for this couple.
            store.addRejected(sealed.id, key.sha256Hex())
        }
        val who = _state.value.couple?.partner?.name ?: ""
        // Verify links name the partner in the warning; invite links get the invite warning.
        val warning = if (link.kind == PairingLink.Kind.Verify) Warning.VerifyMismatch(who) else Warning.InviteMismatch
        _state.update { it.copy(verification = Verification.Mismatch, warning = warning) }
        return false
    }

    /**
     * Open [couple] and make it the current state, unless [epoch] is no longer the live session.
     * A null couple clears it.
     */
    private fun apply(couple: CoupleState?, sealProfile: Boolean = true, epoch: Int = sessionEpoch) {
        if (couple == null) {
            synchronized(sessionLock) {
                if (epoch != sessionEpoch) return
                lastSealed = null
                lastOpener = null
                // Stays pending while an accept with a link is in flight, since its couple may not
                // be applied yet.
                _state.update { it.copy(couple = null, verification = Verification.NotYet, linkCheckPending = acceptingLink) }
                // Cleared inside the lock so the widget is updated in the same step as the state.
                runCatching { widgets.cleared() }
            }
            // Called outside the lock, so the callback runs without holding sessionLock.
            runCatching { onApplied(null) }
        } else {
            // Opening happens outside the lock; its result is discarded if the epoch moved.
            val opener = CoupleOpener(couple.id, identity(), store.keyring(), Profile(names.getName() ?: ""))
            val opened = opener.open(couple)
            val verification = synchronized(sessionLock) {
                if (epoch != sessionEpoch) return
                // Keys found while opening are persisted only for the live session.
                store.store(opener.addedKeys)
                lastSealed = couple
                lastOpener = opener
                // settle must run before the state write because it sets settleNotice, read next.
                val verification = settle(couple)
                val noticeFired = settleNotice
                _state.update { it.copy(
                    couple = opened, verification = verification, keyNotice = it.keyNotice || noticeFired,
                    linkCheckPending = acceptingLink || owesCheck(couple.id),
                ) }
                // Widgets get only couples widgetGuard allows; sink failures are ignored.
                if (widgetGuard(opened.id)) runCatching { widgets.opened(opened) }
                verification
            }
            if (epoch == sessionEpoch) {
                // The name is sealed only when the key is not a known mismatch and mayLeave,
                // reading the state just written, allows it.
                if (sealProfile && verification != Verification.Mismatch && mayLeave) try { sealProfileIfNeeded(couple, opener) } catch (_: ApiError) {}
                // Sealing does network I/O, so the epoch is checked again before the callbacks.
                if (epoch == sessionEpoch) {
                    runCatching { onApplied(opened) }
                    runCatching { onCouple(opened) }
                }
            }
        }
    }

    /**
     * Decide how far the partner key of [couple] is verified, and remember its fingerprint. Sets
     * [settleNotice] when the key differs from the one last seen.
     */
    private fun settle(couple: CoupleState): Verification {
        // Reset on every call so a true from an earlier couple cannot leak into this one.
        settleNotice = false
        // No partner key yet: nothing to remember, and the result is NotYet.
        val key = couple.partner.publicKey?.base64UrlBytes() ?: return Verification.NotYet
        val fingerprint = key.sha256Hex()

        val prior = store.lastSeenFingerprint(couple.id)
        // E.g. last seen A, now B: the notice is set and a verified mark on A is removed; a first
        // sighting, with prior null, sets no notice.
        if (prior != null && prior != fingerprint) {
            settleNotice = true
            // A verification of the previous key does not carry over to the new one.
            if (store.verifiedFingerprint(couple.id) == prior) store.setVerified(couple.id, null)
        }
        store.setLastSeen(couple.id, fingerprint)

        val proof = couple.partner.proof
        val secrets = store.linkSecretRecords
        val me = identity().publicKey
        val rejected = store.isRejected(couple.id, fingerprint)
        // SealedLeave judges the proof against stored link secrets and the rejection record; a
        // failure is remembered as rejected.
        if (SealedLeave.keyFailedCheck(proof, secrets, couple.id, rejected, key, me)) {
            store.addRejected(couple.id, fingerprint)
            return Verification.Mismatch
        }
        // A proof backed by one of this device's link secrets verifies the key and claims that
        // secret for this couple.
        val link = proof?.let { PairingProof.provingSecret(it, secrets, couple.id, rejected, key, me) }
        if (link != null) {
            store.claimLinkSecret(link, couple.id)
            store.setVerified(couple.id, fingerprint)
            return Verification.Verified
        }
        // Otherwise it falls back to a verification recorded earlier, e.g. by check.
        if (store.verifiedFingerprint(couple.id) == fingerprint) return Verification.Verified
        return Verification.NotYet
    }

    /** Seal our name under the couple's current key, unless the stored profile is already sealed with it. */
    private fun sealProfileIfNeeded(couple: CoupleState, opener: CoupleOpener) {
        // No current key: nothing to seal with.
        val key = opener.currentKey ?: return
        val name = names.getName()
        // No name set: nothing is sent and any existing profile stays.
        if (name.isNullOrBlank()) return
        val profile = couple.me.profile
        if (profile != null) {
            val keyId = Envelope.keyIdOfSealed(profile)
            // Compares the key id inside the sealed envelope with the current key, so a key change
            // triggers a reseal.
            if (keyId != null && keyId.contentEquals(key.keyId)) return
        }
        // An upload already in progress makes this call return without sealing.
        if (sealing) return
        sealing = true
        try {
            // Only the name is sealed, bound to the PROFILE context and this couple's id.
            val sealed = key.sealJson(Profile(name, null), Profile.serializer(), SealContext.PROFILE, couple.id)
            api.updateMe(MePatch(profile = Change.Set(sealed)))
        } finally { sealing = false }
    }
}
