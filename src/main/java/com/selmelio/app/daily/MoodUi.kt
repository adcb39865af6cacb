package com.selmelio.app.daily

/** UI state for the Daily mood signal. */
data class MoodUi(
    /** A vibe write is in flight. */
    val busy: Boolean = false,
    val message: MoodNotice? = null,
)
