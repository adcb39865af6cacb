/*
 * Creates an invite code through the actions and hands a successful result to the share helper
 * with the app's share text.
 */
package com.selmelio.app.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selmelio.app.R
import com.selmelio.app.pair.BondNotice
import com.selmelio.app.pair.BondResult
import com.selmelio.app.pair.shareInvite

/**
 * Makes a bond code and shares the invite; a **Refused** shows its notice.
 */
private suspend fun makeBondCode(
    actions: BondToolActions,
    context: Context,
    work: MutableState<Work?>,
    notice: MutableState<BondNotice?>,
) {
    work.value = Work.Make
    val result = actions.makeCode()
    // The busy marker is cleared before the result is used, so sharing starts with no work shown.
    work.value = null
    // The Done value is a pair, and its first and second parts go to shareInvite in that order.
    when (result) {
        is BondResult.Done -> shareInvite(
            context,
            result.value.first,
            result.value.second,
            R.string.bestie_share_text,
        )
        is BondResult.Refused -> notice.value = result.notice
    }
}
