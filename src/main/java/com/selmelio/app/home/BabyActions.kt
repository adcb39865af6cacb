package com.selmelio.app.home

import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.CoroutineScope

/**
 * The baby surface's actions, bundled into one object instead of many
 * parameters.
 */
class BabyActions(
    /** Sends one baby call and returns the resulting state. */
    val send: suspend (BabyCall) -> CoupleState,
    /** Seals a photo for a propose call. */
    val seal: (String, String) -> String?,
    /** The pre-send guard. */
    val mayLeave: () -> Boolean,
    /** Publish a fresh server snapshot and get back the state the caller
     *  should use. */
    val apply: (CoupleState) -> CoupleState,
    val refresh: suspend () -> Unit,
    val onSignedOut: () -> Unit,
    val scope: CoroutineScope,
)
