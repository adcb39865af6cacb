/*
 * Runs the leave step, marking the work busy around the suspending leave call.
 */
package com.selmelio.app.home

import android.view.View
import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.BondNotice
import com.selmelio.app.pair.BondResult
import com.selmelio.core.model.Bond

/** Leaves one bond, closes the leave dialog, then announces the result or shows the notice. */
private suspend fun leaveBond(
    actions: BondToolActions,
    bestie: Bond,
    view: View,
    left: String,
    work: MutableState<Work?>,
    leaveOpen: MutableState<Boolean>,
    notice: MutableState<BondNotice?>,
) {
    work.value = Work.Leave
    val result = actions.leave(bestie.id)
    work.value = null
    // The dialog closes on both outcomes, so a refusal shows its notice with the dialog already
    // shut.
    leaveOpen.value = false
    when (result) {
        is BondResult.Done -> view.announceForAccessibility(left)
        is BondResult.Refused -> notice.value = result.notice
    }
}
