/*
 * Manages shared doubles for the active couple. Server data passes through locally held keys and
 * ends up as decrypted cards exposed as state flows. Linking creates or accepts an invite and
 * stores a secret or key under this couple's ownership. Sync fetches every double; it adopts,
 * derives or shares keys, publishes this couple's card and opens the partner card. Each suspending
 * path takes a Snap before its network call and checks valid() afterwards, so a session epoch
 * change, a couple switch or a newer round discards stale results. The publish cache and the round
 * counter are shared state guarded by one lock.
 */
package com.selmelio.app.pair

import android.util.Log
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.DoubleKey
import com.selmelio.core.crypto.DoubleKeyError
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.DoubleStore
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DateCard
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Owns double state for the active couple: the per-double keys (derived from
 * the link's secret or opened from the partner's sealed copy), the fetched
 * doubles, and the decrypted partner cards.
 *
 * Every double call resolves the eligible couple (never a practice couple) and
 * is gated by `pairing.sessionEpoch`; results are re-validated after each
 * suspension before they are applied. Network calls run on [io].
 */
class DoubleController(
    private val api: Api,
    private val pairing: PairingController,
    private val store: SecretStore,
    private val isPartnerCouple: (coupleId: String) -> Boolean,
    private val io: CoroutineDispatcher,
    /** Draws a fresh 32-byte double secret. */
    private val random: () -> ByteArray = { ByteArray(32).also { SecureRandom().nextBytes(it) } },
) {
    // Persists keys, per-double ownership, pending link secrets and follow ids in the secret
    // store; ownership decides which couple may read, overwrite or delete a key.
    private val doubles = DoubleStore(store)

    // Rows from the latest sync that passed its final validity check; visit and leave patch this
    // list in place, and clear empties it.
    private val _opened = MutableStateFlow<List<OpenedDouble>>(emptyList())
    val opened: StateFlow<List<OpenedDouble>> = _opened.asStateFlow()

    /** The couple `_opened` was built for — guards the UI against a stale frame. */
    private val _openedCoupleId = MutableStateFlow<String?>(null)
    val openedCoupleId: StateFlow<String?> = _openedCoupleId.asStateFlow()

    // Holds at most one notice; a newer show replaces an older one, and dismissNotice or clear
    // reset it to null.
    private val _notice = MutableStateFlow<DoubleNotice?>(null)
    val notice: StateFlow<DoubleNotice?> = _notice.asStateFlow()

    fun dismissNotice() {
        _notice.value = null
    }

    internal fun show(n: DoubleNotice) {
        _notice.value = n
    }

    // Checked top to bottom, so status and code must both match: a 409 with code already_linked
    // gives AlreadyLinked, while a 409 with any other code falls through to Failed. Any 404 is
    // NotFound whatever its code.
    private fun noticeFor(e: ApiError) = when {
        e.status == 409 && e.code == "too_many" -> DoubleNotice.TooMany
        e.status == 409 && e.code == "already_linked" -> DoubleNotice.AlreadyLinked
        e.status == 409 && e.code == "not_for_besties" -> DoubleNotice.NotForBesties
        e.status == 409 && e.code == "practice_only" -> DoubleNotice.PracticeOnly
        e.status == 422 && e.code == "own_invite" -> DoubleNotice.OwnInvite
        e.status == 404 -> DoubleNotice.NotFound
        else -> DoubleNotice.Failed
    }

    // region Re-derivation guard

    /** The gated couple, or null when doubles aren't available (practice partner). */
    private fun eligible(): CoupleState? {
        // No couple means doubles are unavailable.
        val couple = pairing.state.value.couple ?: return null
        if (couple.practice || !isPartnerCouple(couple.id)) return null
        // Records the partner's public key on every eligibility check; mayShareKey later requires
        // the current key to equal the first one recorded.
        couple.partner.publicKey?.let { store.recordPartnerKeyIfFirst(couple.id, it) }
        return couple
    }

    /** [round] is [NO_ROUND] for snapshots that no later sync or clear may invalidate. */
    private class Snap(val epoch: Int, val coupleId: String, val round: Int)

    /** Starts a new round, invalidating snapshots taken by earlier rounds. */
    private fun snapshot(couple: CoupleState) =
        Snap(pairing.sessionEpoch, couple.id, synchronized(lock) { ++round })

    // Link snapshots ignore rounds, so a concurrent sync, leave or clear does not cancel an
    // in-flight accept or visit; only an epoch or couple change does.
    private fun linkSnapshot(couple: CoupleState) = Snap(pairing.sessionEpoch, couple.id, NO_ROUND)

    // For example, a sync that took round 3 becomes invalid once a later sync, leave or clear
    // moves round to 4, while a NO_ROUND snapshot only checks epoch and couple.
    private fun valid(s: Snap): Boolean {
        if (pairing.sessionEpoch != s.epoch) return false
        if (s.round != NO_ROUND && round != s.round) return false
        val couple = pairing.state.value.couple ?: return false
        return couple.id == s.coupleId && isPartnerCouple(s.coupleId)
    }

    // endregion

    // region Linking

    /**
     * Start a double link: register the invite, store a fresh secret as pending
     * for this couple, and return the [DoubleLink] URL to hand off.
     */
    suspend fun makeLink(): DoubleResult {
        val couple = eligible() ?: return DoubleResult.Notice(DoubleNotice.NotHere)
        val snap = linkSnapshot(couple)
        val invite = try {
            withContext(io) { api.createDoubleInvite() }
        } catch (e: ApiError) {
            return DoubleResult.Notice(noticeFor(e))
        }
        if (!valid(snap)) return DoubleResult.Notice(DoubleNotice.Failed)
        val secret = random()
        // The injected source may return any length; only exactly 32 bytes are accepted as a
        // secret.
        if (secret.size != 32) return DoubleResult.Notice(DoubleNotice.Failed)
        // The secret is stored as pending for this couple so a later sync can derive the double's
        // key when the partner's double appears without a shared key.
        doubles.savePending(invite.code, secret, couple.id)
        return DoubleResult.Linked(url = DoubleLink(invite.code, secret).url)
    }

    /**
     * Accept a double link. On success save the double's key for this couple,
     * then share the key and publish our card on a best-effort basis.
     */
    suspend fun accept(link: String): DoubleResult {
        val parsed = DoubleLink.parse(link) ?: return DoubleResult.Notice(DoubleNotice.NoSecret)
        val secret = parsed.secret ?: return DoubleResult.Notice(DoubleNotice.NoSecret)
        val couple = eligible() ?: return DoubleResult.Notice(DoubleNotice.NotHere)
        val snap = linkSnapshot(couple)
        val date = try {
            withContext(io) { api.acceptDoubleInvite(parsed.code) }
        } catch (e: ApiError) {
            return DoubleResult.Notice(noticeFor(e))
        }
        // A double whose key another couple already holds is left untouched.
        val owner = doubles.owner(date.id)
        // Reports success with the date but stores and shares nothing, because the key for this id
        // belongs to another couple.
        if (owner != null && owner != couple.id) return DoubleResult.Linked(double = date)
        // Save the key and ownership first so the accept persists even if the
        // follow-up upload fails.
        val key = try {
            // The server has already accepted at this point; a key that cannot be built still
            // returns Failed.
            DoubleKey(secret, date.id)
        } catch (e: DoubleKeyError) {
            return DoubleResult.Notice(DoubleNotice.Failed)
        }
        doubles.save(key, couple.id)
        // If the session or couple changed during the network call, the key stays saved but
        // nothing is shared or published.
        if (!valid(snap)) return DoubleResult.Linked(double = date)
        // Keep the accepted double even if the best-effort key upload or card
        // push fails: the sync path retries sharing it on a later open.
        try {
            uploadKey(key, couple, snap)
            // forcePush sends the card even when the cache holds an identical one, so the partner
            // receives it right after the accept.
            if (valid(snap)) publish(date.id, key, couple, forcePush = true)
        } catch (e: ApiError) {
            Log.w(TAG, "accept follow-up failed status=${e.status}")
        } catch (e: DoubleKeyError) {
            // The key stays saved locally; nothing else to do here.
        }
        return DoubleResult.Linked(double = date)
    }

    // endregion

    // region Read-in-place

    /**
     * Fetch all of the active couple's doubles, repair their keys (adopt the
     * partner's sealed key, or derive ours from a pending link secret), publish
     * our own card, and decrypt each partner card — all in memory.
     *
     * Teardown: every suspension re-validates the couple before anything is applied.
     */
    suspend fun sync() {
        val couple = eligible() ?: return
        // Starting a new round makes any older sync still running fail its next valid() check, so
        // it cannot overwrite this sync's result.
        val snap = snapshot(couple)
        // Follows held before this sync: a follow the server no longer lists is a
        // destroyed double and is cleaned up after the fetch succeeds.
        val heldIds = doubles.followIds(couple.id)
        val list = try {
            withContext(io) { api.doubles() }
        } catch (e: ApiError) {
            return
        }
        if (!valid(snap)) return // tore down or switched during fetch
        // Without an opener nothing can be decrypted, so the sync ends without changing any state.
        val opener = pairing.opener ?: return
        val fetchedIds = HashSet<String>()
        val result = mutableListOf<OpenedDouble>()
        for (d in list) {
            fetchedIds.add(d.id)
            if (!valid(snap)) return
            try {
                var key: DoubleKey? = doubles.key(d.id)
                val owner = doubles.owner(d.id)
                if (key != null && owner != couple.id) {
                    // The key we hold for this id belongs to another couple —
                    // never open or overwrite it from here.
                    result.add(OpenedDouble(d, null))
                    continue
                }
                // The server's sealed key is opened even when a local key exists, but it is only
                // adopted when none is held locally.
                val adopted = d.key?.let { opener.openDoubleKey(it, d.id) }
                var haveKey = key != null
                if (key == null && adopted != null) {
                    // Adopt the partner's sealed key.
                    doubles.save(adopted, couple.id)
                    key = adopted
                    haveKey = true
                } else if (key != null || d.key != null) {
                    // Holder whose partner hasn't received the key yet: push our
                    // sealed copy so the partner can read this double too.
                    if (key != null && d.key == null) uploadKey(key, couple, snap)
                } else {
                    // No key anywhere: try the secret of a link this couple created,
                    // accepted only if it opens the double's card.
                    val pending = doubles.pending(couple.id)
                    // The derived key is kept only if it opens this double's card, which ties the
                    // pending secret to this double. The same pending secret is tried against each
                    // keyless double in turn.
                    val derived = pending?.let { DoubleKey(it.secret, d.id) }
                    val sealedCard = d.card
                    if (pending != null && derived != null && sealedCard != null &&
                        opener.openDateCard(sealedCard, derived) != null
                    ) {
                        // Uploads before saving locally and re-checks validity between the two
                        // steps, so a torn-down session stores nothing.
                        uploadKey(derived, couple, snap)
                        if (!valid(snap)) return
                        doubles.save(derived, couple.id)
                        // Deletes the pending secret only if it is still the one read above, so a
                        // newer secret saved by makeLink during the upload survives.
                        if (doubles.pending(couple.id)?.secret?.contentEquals(pending.secret) == true) {
                            doubles.deletePending()
                        }
                        key = derived
                        haveKey = true
                    }
                }
                if (!valid(snap)) return
                // Without forcePush, publish skips the upload when the cached card for this id is
                // unchanged.
                if (key != null && haveKey) publish(d.id, key, couple, forcePush = false)
                if (!valid(snap)) return
                val card = if (key != null && haveKey) {
                    val sealed = d.card
                    if (sealed != null) opener.openDateCard(sealed, key) else null
                } else {
                    null
                }
                // Doubles whose key is missing or whose card does not open still get a row, with a
                // null card.
                result.add(OpenedDouble(d, card))
            } catch (e: ApiError) {
                // A transient push/open failure on one double must not hide the
                // rest — keep its row (card null) and continue.
                Log.w(TAG, "double sync step failed status=${e.status}")
                result.add(OpenedDouble(d, null))
            } catch (e: DoubleKeyError) {
                result.add(OpenedDouble(d, null))
            }
        }
        if (!valid(snap)) return
        // Server-confirmed deletions: drop keys/state only for follows we owned.
        for (stale in heldIds - fetchedIds) {
            if (doubles.owner(stale) == couple.id) {
                doubles.delete(stale)
                synchronized(lock) { published.remove(stale) }
            }
        }
        // Both flows are written only after the last validity check, so an abandoned sync leaves
        // the previous list in place.
        _openedCoupleId.value = couple.id
        _opened.value = result
    }

    /** Re-fetch and decrypt all doubles; same as [sync]. */
    suspend fun refresh() = sync()

    /**
     * Record a hangout on double [id] and replace its row with the refreshed
     * double the server returns. Gated by the same epoch + couple checks as
     * everything else here.
     */
    suspend fun visit(id: String): VisitResult {
        val couple = eligible() ?: return VisitResult.Failed
        val snap = linkSnapshot(couple)
        val server = try {
            withContext(io) { api.visitDouble(id) }
        } catch (e: ApiError) {
            return if (e.status == 409 && e.code == "too_soon") {
                VisitResult.TooSoon
            } else {
                VisitResult.Failed
            }
        }
        // Apply the server's refreshed double as-is rather than deriving counts locally.
        if (!valid(snap)) return VisitResult.Failed
        // Replaces only the matching row and keeps its decrypted card; an id that is not in the
        // list changes nothing.
        _opened.value = _opened.value.map {
            if (it.double.id == id) it.copy(double = server) else it
        }
        return VisitResult.Visited(server)
    }

    /**
     * Leave a shared double: tell the server, then drop the local follow
     * keys/state **only if this couple or no couple owns them** (keys held for
     * another couple stay) and invalidate our published-push cache. Returns true
     * on success.
     */
    suspend fun leave(id: String): Boolean {
        val couple = eligible() ?: return false
        // Taking a new round invalidates any sync already in flight, so it cannot republish a list
        // that still contains the double being left.
        val snap = snapshot(couple)
        try {
            withContext(io) { api.leaveDouble(id) }
        } catch (e: ApiError) {
            return false
        }
        if (!valid(snap)) return false
        val owner = doubles.owner(id)
        // A key owned by another couple is kept, but the row and cache entry below are still
        // dropped for this couple.
        if (owner == null || owner == couple.id) doubles.delete(id)
        synchronized(lock) { published.remove(id) }
        _opened.value = _opened.value.filterNot { it.double.id == id }
        return true
    }

    /** Drop all decrypted snapshots and the publish cache (lock / switch / teardown). */
    fun clear() {
        // Bumping round makes every in-flight sync or leave fail validation, so neither can
        // repopulate the flows after they are cleared.
        synchronized(lock) {
            round++
            published.clear()
        }
        _openedCoupleId.value = null
        _opened.value = emptyList()
        _notice.value = null
    }

    // endregion

    // region Upload (key + own-snapshot)

    /**
     * Seal [key]'s secret with the current couple key and upload it, but only if
     * [couple] is still the couple returned by `pairing.sealingNow()`, [snap] is
     * still valid, and [mayShareKey] allows it.
     */
    private suspend fun uploadKey(key: DoubleKey, couple: CoupleState, snap: Snap) {
        // A null from sealingNow skips the upload silently; selfPub is the key passed to
        // sealSecret.
        val (active, selfPub) = pairing.sealingNow() ?: return
        if (active.id != couple.id || !valid(snap) || !mayShareKey(active)) return
        val box = key.sealSecret(selfPub, couple.id)
        withContext(io) { api.putDoubleKey(key.followId, box) }
    }

    /**
     * Whether a double key may be shared for [couple]: the partner's public key is
     * known and is the first one recorded, this side has answered verification,
     * verification isn't a mismatch, and sealed material may leave.
     */
    private fun mayShareKey(couple: CoupleState): Boolean {
        // An unknown partner key blocks sharing outright.
        val theirKey = couple.partner.publicKey ?: return false
        return pairing.meAnswered &&
            pairing.state.value.verification != Verification.Mismatch &&
            pairing.sealedMayLeave(couple) &&
            theirKey == store.firstPartnerKey(couple.id)
    }

    // Last card pushed per follow id, which publish compares against to skip unchanged cards;
    // every access holds lock.
    private val published = HashMap<String, DateCard>()
    private val lock = Any()

    // Incremented under lock by snapshot and clear, and read without the lock in valid, hence
    // volatile.
    @Volatile
    private var round = 0

    /**
     * Push our current couple card for [followId], at most once per distinct card
     * unless [forcePush] is set. A failure leaves the cache untouched, so the next
     * sync retries the same card.
     *
     * Skips (does not mark published) when either pet is locked, and when the
     * card has no pets.
     */
    private suspend fun publish(followId: String, key: DoubleKey, couple: CoupleState, forcePush: Boolean) {
        // Returns before the cache is touched, so the card is considered again on a later sync
        // once both pets are unlocked.
        if (couple.myPet.isLocked || couple.theirPet.isLocked) return
        val card = DateCard.from(couple)
        if (card.pets.isEmpty()) return
        // Compares the cached card with == to the freshly built one; a missing cache entry never
        // matches.
        if (!forcePush && synchronized(lock) { published[followId] } == card) return // unchanged
        val box = key.sealCard(card)
        withContext(io) { api.putDoubleCard(followId, box) }
        synchronized(lock) { published[followId] = card }
    }

    // endregion

    private companion object {
        /**
         * round starts at 0 and is only incremented, so -1 does not match a round taken by
         * snapshot.
         */
        const val NO_ROUND = -1
        const val TAG = "DoubleController"
    }
}
