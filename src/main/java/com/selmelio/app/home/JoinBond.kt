/*
 * Drives the join step through shared UI states: it marks the work as busy around the suspending
 * accept call and then routes the result.
 */
package com.selmelio.app.home

import android.view.View
import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.BondNotice
import com.selmelio.app.pair.BondResult

/**
 * Joins the bond the typed code names. A **Refused** shows its notice; any
 * other result clears the field, closes joining and announces the join.
 */
private suspend fun joinBond(
    actions: BondToolActions,
    view: View,
    joined: String,
    work: MutableState<Work?>,
    typed: MutableState<String>,
    notice: MutableState<BondNotice?>,
    open: MutableState<Boolean>,
    entering: MutableState<Boolean>,
) {
    work.value = Work.Join
    val result = actions.accept(typed.value)
    // The busy marker is cleared before branching, so it ends on both outcomes.
    work.value = null
    if (result is BondResult.Refused) notice.value = result.notice
    else {
        typed.value = ""
        open.value = false
        entering.value = false
        // The announcement comes only after the field and both flags are reset.
        view.announceForAccessibility(joined)
    }
}
