/*
 * Closed set of moment kinds, so a when over Moment needs no else branch.
 */
package com.selmelio.core.model

/**
 * Things that happen between the two of us.
 */
sealed interface Moment {
    data object Noticed : Moment
    data object VibeSet : Moment
    data object Hug : Moment
    data object ThumbKiss : Moment
    /**
     * These carry payloads and compare by value, so equal fields mean equal moments.
     */
    data class Gesture(val kind: GestureKind) : Moment
    data class Question(val day: String) : Moment
    data class Treat(val itemId: String) : Moment
    data class LetterOpened(val id: String) : Moment
    data class Game(val id: String) : Moment
}
