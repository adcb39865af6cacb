/*
 * Holds the pet-design screen's state in one MutableStateFlow and exposes it read-only. Every
 * design or recording edit updates that flow and autosaves a PetDraft, either to the drafting
 * store or to the paired couple's draft store. Delivery seals each unsent clip with the pairing
 * key and uploads it on the io dispatcher. It then seals the design JSON, then saves and delivers
 * it through an Api pinned to the bond captured at the start, applies the returned pet and sweeps
 * unreferenced voice uploads. A bond epoch counter, bumped by bondChanged, lets a running delivery
 * see that it has lost the screen and stop without writing late results. Edits save at once, so a
 * later load or loadBond replaces whatever was edited before it.
 */
package com.selmelio.app.pet

import com.selmelio.app.R
import com.selmelio.app.pair.PairingController
import com.selmelio.app.signin.Message
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.toSealedJson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * State holder for the make-a-pet screen: design edits, recorded squeaks, draft autosave and
 * delivery of the sealed pet to the paired couple.
 */
class MakePetViewModel(
    private val api: Api,
    private val pairing: PairingController,
    private val io: CoroutineDispatcher,
    private val uploads: VoiceUploadStore = InMemoryVoiceUploads(),
    sweep: SqueakSweep? = null,
    /**
     * Drafting mode: when non-null the screen designs a draft pet that is saved locally under
     * this user's id instead of being delivered.
     */
    private val draft: DraftMode? = null,
    /**
     * Saved-draft store for the currently paired couple, so an in-progress design survives
     * until it is delivered.
     */
    private val bondDraft: BondDraft? = null,
    private val onCouple: () -> Unit = {},
) {
    /** Bumped on every bond change; deliveries compare their captured value against it. */
    @Volatile
    private var bondEpoch = 0

    // Set by the first wrap and saved with drafting-mode drafts, so a reloaded design does not
    // report a first creation twice; only reset and load change it otherwise.
    private var counted = false

    // Without an injected sweep, one is built on the same api and upload store that delivery uses.
    private val sweep = sweep ?: SqueakSweep(api, uploads)
    // Local clip ids only ever grow, even across reset and loads, so tooBigId and the per-delivery
    // sealed map never match a stale clip.
    private var nextId = 1L
    private val _state = MutableStateFlow(MakeState())
    val state: StateFlow<MakeState> = _state.asStateFlow()

    /** Gear this user may pick. */
    val offeredGear: List<Gear> = Gear.free

    /** True when designing a draft pet instead of delivering one. */
    val drafting: Boolean get() = draft != null

    /** The current bond epoch. */
    val clipOwner: Int get() = bondEpoch

    /** The design can be delivered (or wrapped) once it has a name and nothing is in flight. */
    val canDeliver: Boolean get() = _state.value.design.name.trim().isNotEmpty() && !_state.value.busy

    /** Up to five squeaks may be recorded while nothing is in flight. */
    val canRecord: Boolean get() = _state.value.squeaks.size < 5 && !_state.value.busy

    // Applies f to the design inside an atomic update and then autosaves; every design setter goes
    // through here.
    private fun edit(f: (PetDesign) -> PetDesign) {
        _state.update { it.copy(design = f(it.design)) }
        persist()
    }

    /**
     * Autosave the in-progress design and its recordings: under the drafting store in drafting
     * mode, otherwise under the paired couple's draft store when there is one.
     */
    private fun persist() {
        val mode = draft
        if (mode != null) {
            // A null user id skips the save entirely.
            val uid = mode.userId() ?: return
            val s = _state.value
            // Only clips still holding audio are saved; clips already uploaded carry just a key
            // and are left out of the draft.
            mode.store.save(
                PetDraft(s.design, s.squeaks.mapNotNull { it.audio }, s.wrapped, uid, emptyList(), counted),
            )
        } else {
            val bond = bondDraft ?: return
            val store = bond.store() ?: return
            val uid = bond.userId() ?: return
            val s = _state.value
            // Couple drafts always store wrapped and counted as false, whatever the current state
            // holds.
            store.save(
                PetDraft(s.design.copy(voice = s.squeaks.mapNotNull { it.key }), s.squeaks.mapNotNull { it.audio }, false, uid, emptyList(), false),
            )
        }
    }

    /**
     * Restore the user's saved draft (drafting mode), if any. A user with no draft gets a fresh
     * design, so no state carries over between users.
     */
    fun load() {
        val mode = draft ?: return
        val uid = mode.userId() ?: return
        // With no saved draft the state is reset, so the previous user's design is not shown.
        val saved = mode.store.load(uid) ?: run {
            reset()
            return
        }
        counted = saved.counted
        _state.update {
            it.copy(
                design = saved.design,
                squeaks = saved.squeaks.map { bytes -> Squeak(nextId++, bytes, null) },
                wrapped = saved.wrapped,
            )
        }
    }

    /** Restore the saved draft for the paired couple, or start fresh when there is none. */
    fun loadBond() {
        val store = bondDraft?.store?.invoke()
        val uid = bondDraft?.userId?.invoke()
        val saved = if (store != null && uid != null) store.load(uid) else null
        if (saved == null) {
            reset()
            return
        }
        // `saved.wrapped` is not restored here.
        _state.value = MakeState(
            design = saved.design,
            squeaks = saved.design.voice.map { k -> Squeak(nextId++, null, k) } +
                saved.squeaks.map { bytes -> Squeak(nextId++, bytes, null) },
        )
    }

    /** The bond changed: running deliveries are disowned and the busy flag is cleared. */
    fun bondChanged() {
        // Any delivery that captured the old value now fails its open check and returns without
        // touching state.
        bondEpoch++
        _state.update { it.copy(busy = false) }
    }

    /** Reset the compose to a fresh design in memory only — no persisted draft is touched. */
    fun reset() {
        // nextId is deliberately left alone so ids stay unique after a reset.
        counted = false
        _state.value = MakeState()
    }

    /** Drafting mode: mark the design as finished and report whether this is its first wrap. */
    fun wrap() {
        val mode = draft ?: return
        if (!canDeliver) return
        // Example: the first wrap sees counted false and reports true; after unwrap, a second wrap
        // reports false.
        val firstCreation = !counted
        counted = true
        _state.update { it.copy(wrapped = true) }
        // The draft is saved with wrapped and counted set before the callback runs.
        persist()
        mode.onWrapped(firstCreation)
    }

    /** Drafting mode: reopen a wrapped design for editing. */
    fun unwrap() {
        draft ?: return
        _state.update { it.copy(wrapped = false) }
        persist()
    }

    /** Drafting mode: hand over to the caller's pairing flow. */
    fun pairFirst() {
        draft?.onPairFirst?.invoke()
    }

    // Names are cut to NAME_MAX characters, e.g. 20 typed characters keep the first 16; trimming
    // waits until delivery.
    fun setName(name: String) = edit { it.copy(name = name.take(NAME_MAX)) }

    fun setLoves(loves: String) = edit { it.copy(loves = loves.take(LOVES_MAX)) }

    fun setHue(hue: Hue) = edit { it.copy(hue = hue) }

    fun setEars(ears: Ears) = edit { it.copy(ears = ears) }

    fun setGear(gear: Gear) {
        // Gear outside offeredGear is ignored without any message.
        if (gear in offeredGear) edit { it.copy(gear = gear) }
    }

    /** Append a recording and clear any recording hint. */
    fun addSqueak(audio: ByteArray) {
        // A sixth clip, or any clip while busy, is dropped silently.
        if (!canRecord) return // the cap
        _state.update { it.copy(squeaks = it.squeaks + Squeak(nextId++, audio, null), squeakHint = null) }
        persist()
    }

    /** Swap the recording at [index] for a fresh one, keeping its slot; the too-big mark goes
     *  with the clip it described. No-op while delivery is in flight. */
    fun replaceSqueak(index: Int, audio: ByteArray) {
        if (_state.value.busy) return
        _state.update { s ->
            if (index !in s.squeaks.indices) return@update s
            val old = s.squeaks[index]
            // The replacement gets a new id and no key, so the next delivery seals it afresh.
            val replacement = Squeak(nextId++, audio, null)
            s.copy(
                squeaks = s.squeaks.toMutableList().also { it[index] = replacement },
                squeakHint = null,
                tooBigId = if (s.tooBigId == old.id) null else s.tooBigId,
            )
        }
        persist()
    }

    /** Drop the recording at [index]; the too-big mark goes with it. No-op while delivery is
     *  in flight. */
    fun removeSqueak(index: Int) {
        if (_state.value.busy) return
        _state.update { s ->
            val removed = s.squeaks.getOrNull(index) ?: return@update s
            s.copy(
                squeaks = s.squeaks - removed,
                tooBigId = if (s.tooBigId == removed.id) null else s.tooBigId,
            )
        }
        persist()
    }

    fun micDenied(denied: Boolean = true) {
        _state.update {
            it.copy(
                micDenied = denied,
                squeakHint = when {
                    denied -> Message.Res(R.string.squeak_mic_denied)
                    it.squeakHint == Message.Res(R.string.squeak_mic_denied) -> null
                    else -> it.squeakHint
                },
            )
        }
    }

    // A null resource clears the hint.
    fun squeakHint(res: Int?) = _state.update { it.copy(squeakHint = res?.let { r -> Message.Res(r) }) }

    fun dismissMessage() = _state.update { it.copy(error = null) }

    fun deliver(scope: CoroutineScope) {
        // Fire-and-forget: the delivery runs in the caller's scope and its outcome shows only
        // through state.
        scope.launch { deliverNow() }
    }

    suspend fun deliverNow() {
        // Drafting mode has no couple to deliver to.
        if (draft != null) return
        if (!canDeliver) return
        val owner = pairing.state.value.couple

        val key = pairing.currentKey()
        // The order matters: with mayLeave false and a link check pending, the user sees the wait
        // message, not the mismatch one.
        val reason = when {
            !pairing.mayLeave && !pairing.state.value.linkCheckPending -> R.string.make_blocked_mismatch
            pairing.state.value.linkCheckPending -> R.string.make_blocked_wait
            owner != null && key != null -> null
            else -> R.string.make_blocked_nokey
        }
        // Repeating the null tests lets owner and key be used as non-null below.
        if (reason != null || owner == null || key == null) {
            _state.update { it.copy(error = Message.Res(reason ?: R.string.make_blocked_nokey)) }
            return
        }
        // Pin delivery to this bond's session.
        val bond = api.bond
        val pinned = api.forBond(bond)
        // The draft store is captured now, so the delete after delivery hits this couple's draft
        // even if the bond moves on.
        val sketch = bondDraft?.let { it.store() }
        val epoch = bondEpoch
        // Ownership needs the epoch, the api's bond and the paired couple id all unchanged since
        // the start.
        fun open() = epoch == bondEpoch && api.bond == bond && pairing.state.value.couple?.id == owner.id

        // True once the bond is no longer this delivery's; then clears busy if the epoch still matches.
        fun gone(): Boolean {
            val stillOpen = open()
            // If the epoch moved, bondChanged already cleared busy and the screen may belong to a
            // newer delivery, so busy is left alone.
            if (!stillOpen && epoch == bondEpoch) _state.update { it.copy(busy = false) }
            return !stillOpen
        }

        // Seal every fresh clip up front; an oversized one stops delivery before anything is uploaded.
        val sealed = HashMap<Long, ByteArray>()
        for (clip in _state.value.squeaks) {
            val audio = clip.audio
            // Clips that already have a stored key, or have no audio, are not sealed or uploaded
            // again.
            if (clip.key == null && audio != null) {
                val envelope = key.seal(audio, SealContext.VOICE, owner.id)
                // An envelope over this size marks that clip and stops before busy is set or
                // anything is uploaded.
                if (envelope.size > 307237) {
                    _state.update {
                        it.copy(error = Message.Res(R.string.make_squeak_too_big), tooBigId = clip.id)
                    }
                    return
                }
                sealed[clip.id] = envelope
            }
        }

        // Busy is set only once every clip has sealed; it also blocks recording and clip edits
        // until delivery ends.
        _state.update { it.copy(busy = true, error = null, tooBigId = null) }
        try {
            // Upload the sealed clips, swapping each stored key in as we go.
            for (clip in _state.value.squeaks.toList()) {
                val envelope = sealed[clip.id] ?: continue
                // open is passed so the quota-retry path can tell whether this delivery still owns
                // the bond.
                val key = withContext(io) { uploadSqueak(envelope, owner.id, pinned, ::open) }
                // Record the upload for the couple before the bond is re-checked.
                uploads.add(key, owner.id)
                if (gone()) return
                // Swapping the audio for its key means a retry after a later failure skips this
                // upload.
                _state.update { st ->
                    st.copy(
                        squeaks = st.squeaks.map { s ->
                            if (s.id == clip.id) Squeak(s.id, audio = null, key = key) else s
                        },
                    )
                }
            }

            // The voice list: the stored keys, in record order.
            val s = _state.value
            // Clips that ended up with no key are left out of the voice list.
            val design = s.design.copy(
                name = s.design.name.trim(),
                loves = s.design.loves.trim(),
                voice = s.squeaks.mapNotNull { it.key },
            )
            val envelope = key.sealText(design.toSealedJson(), SealContext.DESIGN, owner.id)
            // An oversized design envelope ends delivery with a generic error, but clips uploaded
            // so far keep their keys.
            if (envelope.length > SEALED_MAX) {
                _state.update { it.copy(error = Message.Res(R.string.make_error), busy = false) }
                return
            }

            if (gone()) return
            // Save and deliver run in one io block; an ApiError from either is handled by the
            // catch below.
            val pet = withContext(io) {
                pinned.savePetDesign(envelope, design.gear)
                pinned.deliverPet()
            }
            // The saved draft is deleted before the ownership check, so it goes even if the bond
            // changed meanwhile.
            sketch?.delete()
            if (gone()) return

            val synced = pairing.applyServer(pet)
            if (synced != null) {
                try {
                    // The keys in the delivered voice list are passed as the set the sweep keeps.
                    withContext(io) { sweep.sweep(synced, design.voice.toSet(), pinned) }
                } catch (_: Exception) {
                    // a failed sweep does not fail the delivery
                }
            }
            if (epoch != bondEpoch) return // stale bond: no late completion
            _state.update { it.copy(busy = false) }
            onCouple()
        } catch (e: ApiError) {
            if (epoch != bondEpoch) return // stale failure must not replace new screen state
            // Only the too_many code gets its own message; any other ApiError shows its text.
            val limit = if (e.code == "too_many") R.string.make_squeak_too_many else null
            _state.update {
                it.copy(busy = false, error = if (limit != null) Message.Res(limit) else Message.Text(e.message))
            }
        }
    }

    // Runs on the io dispatcher. Errors other than too_many, and too_many after the bond has
    // changed, are rethrown. Otherwise one sweep and one retry follow, and a second failure
    // propagates.
    private fun uploadSqueak(envelope: ByteArray, coupleId: String, pinned: Api, open: () -> Boolean): String =
        try {
            pinned.uploadVoice(envelope).key
        } catch (e: ApiError) {
            if (e.code != "too_many" || !open()) throw e
            // The voice quota is full: sweep unreferenced uploads for this couple and retry once.
            pairing.state.value.couple?.takeIf { it.id == coupleId }?.let { couple ->
                val keys = _state.value.squeaks.mapNotNull { it.key }
                sweep.sweep(couple, keys.toSet(), pinned)
            }
            pinned.uploadVoice(envelope).key
        }

    companion object {
        /**
         * Limits applied with take by setName and setLoves.
         */
        const val NAME_MAX = 16
        const val LOVES_MAX = 24

        /** Largest sealed design envelope, in characters. */
        const val SEALED_MAX = 2048
    }
}
