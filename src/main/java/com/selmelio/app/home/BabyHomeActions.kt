package com.selmelio.app.home

/**
 * All of the baby presentation state and callbacks for the home surface
 * in one place. Defaults are all no-ops / empty so callers that never
 * opt into the baby system need not pass anything.
 */
class BabyHomeActions(
    /** Send the egg proposal; the argument is the proposed name. */
    val onPropose: (name: String) -> Unit = {},
    /** Accept the proposal. */
    val onAccept: () -> Unit = {},
    /** Drop the egg. */
    val onDrop: () -> Unit = {},
    /** A baby op is in flight: disable the action controls. */
    val busy: Boolean = false,
    /** The last settled baby outcome to surface (null = nothing). */
    val notice: BabyNotice? = null,
    /** Dismiss [notice]. */
    val onDismissNotice: () -> Unit = {},
    /** Called once the hatch has landed. */
    val onHatched: () -> Unit = {},
    /** Publish a baby transition; null when nothing is wired. */
    val announce: ((String) -> Unit)? = null,
    /** Feed a confirmation into the lifecycle; null when nothing is wired. */
    val confirm: (() -> Unit)? = null,
    /** The pending proposal's name. Empty = nothing pending. */
    val prefillName: String = "",
)
