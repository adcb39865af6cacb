/*
 * Models a pet's speech as voice clip keys, a gesture-to-clip map decoded through
 * GestureMapLenient, and text lines. line draws a random line without an immediate repeat, and
 * unusedVoiceKeys drops from the uploaded keys every key the design or talk references.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * Speech for a pet: the uploaded voice clip keys, a map of gesture→clip, and the lines
 * it knows.
 */
@Serializable data class PetTalk(
    val voice: List<String> = emptyList(),
    @Serializable(GestureMapLenient::class) val gestures: Map<String, String> = emptyMap(),
    val lines: List<String> = emptyList(),
) {
    /**
     * A random line to say — not [after] when there is more than one line to pick from —
     * or null when there are no lines.
     */
    fun line(after: String?, random: Random): String? {
        // With lines ["a","b"] and after "a" the pool is ["b"]; with ["a","a"] filtering empties
        // it, so it falls back to all lines; a single line may repeat.
        val pool = if (lines.size > 1) lines.filter { it != after }.ifEmpty { lines } else lines
        return pool.randomOrNull(random)
    }

    companion object {
        const val MAX_VOICE = 5
        const val MAX_LINES = 5
        const val LINE_LIMIT = 60
        const val LINE_BYTES = 240

        /**
         * The uploaded voice keys that neither the design, the talk's voice nor a gesture
         * points at; null when the design is missing or the talk was set but couldn't be read.
         */
        fun unusedVoiceKeys(
            uploaded: List<String>, design: PetDesign?, talk: PetTalk?, talkIsSet: Boolean,
        ): List<String>? {
            // A null talk with talkIsSet false means no talk, so only design keys count.
            if (design == null || (talk == null && talkIsSet)) return null       // can't know what's referenced
            val referenced = design.voice.toSet() +
                (talk?.voice ?: emptyList()) + (talk?.gestures?.values ?: emptyList())
            return uploaded.filterNot(referenced::contains)
        }
    }
}
