/*
 * Removes a couple's server voice clips once the partner's pet no longer needs them, and keeps the
 * local upload record in step with each delete.
 */
package com.selmelio.app.pet

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetTalk

/**
 * Deletes this couple's uploaded voice clips that the partner's pet no longer uses.
 *
 * A clip is dropped from [VoiceUploadStore] once its server delete succeeds or the server reports
 * it already gone (404); any other failure leaves it recorded so a later sweep tries again.
 */
class SqueakSweep(
    private val api: Api,
    private val uploads: VoiceUploadStore,
) {
    /**
     * The via client defaults to the api passed to the constructor, and another client can be
     * supplied per call.
     */
    fun sweep(couple: CoupleState, keeping: Set<String> = emptySet(), via: Api = api) {
        // Keys in keeping are never considered: with a, b and c recorded and keeping holding b,
        // only a and c can be deleted.
        val recorded = uploads.keys(couple.id).filterNot { it in keeping }
        if (recorded.isEmpty()) return
        val drawn = couple.theirPet
        val stale: List<String>? = PetTalk.unusedVoiceKeys(
            recorded,
            // Only a known, unlocked design counts as rendered.
            if (drawn.isLocked || !drawn.isDesignKnown) null else drawn.design,
            drawn.talk,
            drawn.sealedTalk != null,
        )
        // A null result deletes nothing.
        stale?.forEach { key ->
            try {
                via.deleteMedia(key)
                // Reached only when deleteMedia returns without throwing.
                uploads.remove(key, couple.id)
            } catch (gone: ApiError) {
                if (gone.status == 404) uploads.remove(key, couple.id)
            } catch (e: Exception) {
            }
        }
    }
}
