package com.selmelio.app.push

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.VibeCheck

/**
 * The couple snapshot the push renderer needs: the state, plus openers
 * for notes and vibe checks.
 */
class PushCouple(
    val couple: CoupleState,
    val openNote: (String) -> String?,
    val openVibe: (String) -> VibeCheck?,
    /** The plan title, or null when it isn't available. */
    val planTitle: String? = null,
    /** The key id, or null when unknown. */
    val keyId: String? = null,
)
