/*
 * Flips one bond's mute flag while a saving flag is raised.
 */
package com.selmelio.app.home

import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.BondNotice
import com.selmelio.app.pair.BondResult
import com.selmelio.core.model.Bond

/**
 * Mutes or unmutes one bond; a **Refused** shows its notice.
 */
private suspend fun setBondMuted(
    actions: BondToolActions,
    bestie: Bond,
    savingMute: MutableState<Boolean>,
    notice: MutableState<BondNotice?>,
) {
    savingMute.value = true
    // The value sent is the negation of the current flag, so muted true sends false.
    val result = actions.setMuted(bestie.id, !bestie.muted)
    savingMute.value = false
    if (result is BondResult.Refused) notice.value = result.notice
}
