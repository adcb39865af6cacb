/*
 * Moves a saved pet draft to the server in a background coroutine. settle checks the couple and
 * pairing state and starts at most one run. deliver seals and uploads each missing squeak,
 * checkpointing the draft after each one, then seals the trimmed design, saves it and claims
 * delivery. The running flag blocks overlapping runs, and the generation counter lets cancel
 * invalidate a run already in flight, because every network step is followed by an alive check.
 * Any ApiError ends the run quietly and leaves the checkpointed draft for a later settle; on
 * success the report is applied, the draft deleted, unreferenced squeaks swept and onDone
 * launched.
 */
package com.selmelio.app.pet

import com.selmelio.app.pair.PairingController
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.toSealedJson

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Uploads a wrapped draft's squeaks one at a time, then saves the sealed design and
 * delivers the pet.
 *
 * Only one run is active at a time; [cancel] advances the generation so a running upload
 * stops at its next check.
 */
class DraftDelivery(
    private val api: Api,
    private val pairing: PairingController,
    private val drafts: PetDraftStore,
    private val userId: () -> String?,
    private val partnerBond: () -> Boolean,
    private val uploads: VoiceUploadStore,
    private val sweep: SqueakSweep,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val count: (String) -> Unit,
    private val onDone: () -> Unit,
) {

    /**
     * Holds the last launched run, volatile so that cancel on another thread sees it.
     */
    @Volatile
    private var job: Job? = null
    /**
     * Taken by settle before the draft checks and released by every path that abandons or ends the
     * run, so overlapping settle calls return at once.
     */
    private val running = AtomicBoolean(false)
    /**
     * Each run captures this value, and cancel increments it, so alive(gen) turns false for the
     * old run and its finally leaves running alone for a newer owner.
     */
    private val generation = AtomicInteger(0)

    /** Advance whatever the couple state allows, once. */
    fun settle(couple: CoupleState) {
        // Practice couples and unbonded partners never deliver, and this is checked before the
        // running flag is taken.
        if (couple.practice || !partnerBond()) return
        if (!running.compareAndSet(false, true)) return
        var launched = false
        try {
            // Early returns inside this try still reach the finally below, which releases the flag
            // because launched is still false.
            val uid = userId() ?: return
            val draft = drafts.load(uid) ?: return
            // Their pet is no longer being made, so the draft is dropped.
            if (couple.theirPet.phase != PetPhase.MAKING) {
                drafts.delete()
                scope.launch { onDone() }
                return
            }
            // Without a wrapped draft, permission to leave and a key, nothing happens.
            if (!draft.wrapped || !pairing.mayLeave || pairing.currentKey() == null) return

            // Captured before launching, so a cancel between here and coroutine start already
            // invalidates this run.
            val gen = generation.get()
            job = scope.launch(io) {
                try {
                    deliver(couple.id, uid, gen)
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates instead of being
                    // swallowed as a failure.
                    throw e
                } catch (e: Exception) {
                    // The draft stays saved, so a later settle can retry.
                } finally {
                    // Only the current generation clears the flag, since after cancel the flag was
                    // already reset and may belong to a newer run.
                    if (alive(gen)) running.set(false)
                }
            }
            launched = true
        } finally {
            if (!launched) running.set(false)
        }
    }

    /** Stops the current run. Saved progress survives. */
    fun cancel() {
        generation.incrementAndGet()
        job?.cancel()
        job = null
        running.set(false)
    }

    private fun alive(gen: Int) = generation.get() == gen

    private fun CoroutineScope.deliver(coupleId: String, uid: String, gen: Int) {
        // Key and draft are read again inside the coroutine because either may have changed since
        // settle checked them.
        val key = pairing.currentKey() ?: return
        var draft = drafts.load(uid) ?: return

        // Sequential uploads: each stored key is written back into the draft right away.
        val keys = draft.voiceKeys.toMutableList()
        // keys[i] needs voiceKeys to have an entry for every squeak. Example: keys [k1, null,
        // null] skips index 0, uploads index 1 and saves [k1, k2, null], and if index 2 then hits
        // an ApiError the next run starts at index 2.
        for (i in draft.squeaks.indices) {
            if (keys[i] != null) continue
            val opaque = key.seal(draft.squeaks[i], SealContext.VOICE, coupleId)
            // Sealed squeaks over the size limit keep a null key, so the design delivered later
            // leaves them out.
            if (opaque.size > 307237) continue

            ensureActive()
            if (!alive(gen)) return

            val stored = try {
                // Keys already held are passed as keeping, so a sweep triggered by too_many does
                // not free them.
                upload(opaque, coupleId, keys.filterNotNull().toSet())
            } catch (e: ApiError) {
                return
            }
            // Checked again after the network call, so a cancelled run records nothing.
            if (!alive(gen)) return
            uploads.add(stored, coupleId)
            keys[i] = stored
            // Checkpoint immediately so a later run skips this squeak.
            draft = PetDraft(draft.design, draft.squeaks, draft.wrapped, draft.userId, keys.toList(), draft.counted)
            drafts.save(draft)
        }

        ensureActive()
        if (!alive(gen)) return
        // Only deliver to the same couple, and only while leaving is allowed.
        val couple = pairing.state.value.couple
        // The couple may have changed, or leaving may have been blocked, while the uploads ran.
        if (couple?.id != coupleId || !pairing.mayLeave) return
        val design = draft.design.copy(
            name = draft.design.name.trim(),
            loves = draft.design.loves.trim(),
            voice = keys.filterNotNull(),
        )
        val sealed = key.sealText(design.toSealedJson(), SealContext.DESIGN, coupleId)
        // An oversize sealed design ends the run before any server call, and the uploaded keys
        // stay checkpointed.
        if (sealed.length > 2048) return

        // Two calls, in order: save the design, then claim delivery.
        val report = try {
            api.savePetDesign(sealed, design.gear)
            // A cancel between the two calls leaves the design saved but not delivered.
            if (!alive(gen)) return
            api.deliverPet()
        } catch (e: ApiError) {
            return
        }
        if (!alive(gen)) return
        count("make_first_delivered")
        val applied = pairing.applyServer(report)
        // The draft and the pair-first flag are cleared only after the server report has been
        // applied.
        drafts.delete()
        drafts.pairFirst = false
        // Free squeaks no longer referenced by the delivered design; failures are ignored.
        if (applied != null) {
            runCatching { sweep.sweep(applied, design.voice.toSet()) }
        }
        scope.launch { onDone() }
    }

    /**
     * Uploads one sealed squeak. On "too_many" it sweeps old squeaks, keeping [keeping],
     * and tries exactly once more.
     */
    private fun upload(opaque: ByteArray, coupleId: String, keeping: Set<String>): String = try {
        api.uploadVoice(opaque).key
    } catch (e: ApiError) {
        // Any other error goes back to deliver, which ends the run.
        if (e.code != "too_many") {
            throw e
        }
        // With no couple in state the sweep is skipped, but the retry still happens.
        pairing.state.value.couple?.let { sweep.sweep(it, keeping) }
        // If this second attempt fails, the ApiError propagates and no further retry is made.
        api.uploadVoice(opaque).key
    }

}
