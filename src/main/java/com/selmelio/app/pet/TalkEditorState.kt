package com.selmelio.app.pet

import com.selmelio.app.signin.Message
import com.selmelio.core.model.GestureKind

/**
 * State of the talk editor screen.
 */
data class TalkEditorState(
    val open: Boolean = false,
    val anyTime: List<Squeak> = emptyList(),
    val gestureClips: Map<GestureKind, Squeak> = emptyMap(),
    val picked: GestureKind? = null,
    val lines: List<String> = listOf(""),
    val locked: Boolean = false,
    val designHasVoice: Boolean = false,
    /** Unsaved changes are present. */
    val dirty: Boolean = false,
    val busy: Boolean = false,
    val message: Message? = null,
    val micDenied: Boolean = false,
    val squeakHint: Message? = null,
    val tooBigId: Long? = null,
    val done: Boolean = false,
) {
    // Short form: only the open, busy and dirty flags.
    override fun toString() = "TalkEditorState(open=$open, busy=$busy, dirty=$dirty)"
}
