/*
 * Maps each Vibe to a display emoji and a short caption. Both whens are exhaustive expressions, so
 * adding a Vibe constant fails compilation until each mapping gets a branch.
 */
package com.selmelio.core.model

/**
 * This is an extension property, recomputed on every access with no caching.
 */
val Vibe.emoji: String
    get() = when (this) {
        Vibe.HAPPY -> "😊"
        Vibe.LOVING -> "🥰"
        Vibe.HORNY -> "🔥"
        Vibe.PLAYFUL -> "😜"
        Vibe.MISSING_YOU -> "🥺"
        Vibe.TIRED -> "😴"
        Vibe.SAD -> "😢"
        Vibe.STRESSED -> "😤"
        Vibe.ANGRY -> "😠"
        Vibe.SICK -> "🤒"
    }

/**
 * Captions are fixed English strings.
 */
val Vibe.label: String
    get() = when (this) {
        Vibe.HAPPY -> "in a stupidly good mood"
        Vibe.LOVING -> "you're my favorite human"
        Vibe.HORNY -> "horny, not sorry"
        Vibe.PLAYFUL -> "up to no good"
        Vibe.MISSING_YOU -> "missing you"
        Vibe.TIRED -> "brain is off"
        Vibe.SAD -> "kinda sad, ngl"
        Vibe.STRESSED -> "one more thing and i snap"
        Vibe.ANGRY -> "choosing violence today"
        Vibe.SICK -> "sick & dramatic about it"
    }
