/*
 * What the pair screen shows of the first-pet draft: its colour, whether it is wrapped, and
 * whether the user chose to pair before making the pet. Built by SignInViewModel.refreshDraftState.
 */
package com.selmelio.app.signin

import com.selmelio.core.model.Hue

/** The stored first-pet draft as the screens see it. */
data class DraftView(
    val hue: Hue,
    val wrapped: Boolean,
    val pairFirst: Boolean,
)
