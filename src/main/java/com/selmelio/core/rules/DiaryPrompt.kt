/*
 * Builds the text a model gets for one diary page: the fixed INSTRUCTIONS plus a fact list made
 * from DiaryFacts. text always writes the two trait lines first, then one line for each channel
 * that is non-zero, non-empty or non-null, in a fixed order. Enum values are written by their
 * serialization names through wire, not by Kotlin names.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import com.selmelio.core.model.Stage
import com.selmelio.core.model.Vibe
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * The prompt a model is shown for one diary page: the fixed [INSTRUCTIONS] and the day's
 * facts spelled out by [text].
 */
object DiaryPrompt {

    // ── The seal ──────────────────────────────────────────────────────────────

    /** The instructions shown to the model unchanged for every page. */
    const val INSTRUCTIONS: String = "you are a small pet writing today's page of your diary. write in the first person, all lowercase, kind and warm, never blaming anyone. never use words like fault, neglect, ignored, forgot, abandoned, lazy, failed, should have, never, blame or guilty. at most 280 characters, in english. use only the facts you are given. no names, no links, no capital letters. let the main trait lead your voice and the side trait add a touch."

    // ── The facts ─────────────────────────────────────────────────────────────

    /**
     * The pet's day, spelled for the model. The model writes what it is given and
     * NOTHING else: a fact left out is a fact the page cannot contain. A channel with
     * nothing in it is omitted rather than listed as zero — an absent fact is an absent
     * claim.
     */
    fun text(facts: DiaryFacts): String {
        // Each entry becomes one line of the prompt. Entries 0 and 1 are always the main and side
        // traits, and the quiet-day check below relies on that.
        val lines = mutableListOf<String>()
        lines += "main trait: ${facts.personality.main.raw}"
        lines += "side trait: ${facts.personality.side.raw}"
        // Walking GestureKind.entries rather than the map keeps gesture lines in the enum's order.
        // A kind missing from the map counts as 0 and is left out.
        for (kind in GestureKind.entries) {
            val n = facts.gestures[kind] ?: 0
            if (n > 0) lines += "${kind.raw}: $n"
        }
        if (facts.hugs > 0) lines += "hugs: ${facts.hugs}"
        if (facts.treats > 0) lines += "treats: ${facts.treats}"
        if (facts.thumbKisses > 0) lines += "thumb kisses: ${facts.thumbKisses}"
        // Each mood is written as its serial name from Vibe's serializer descriptor, and the names
        // are joined by ", ".
        if (facts.moods.isNotEmpty()) lines += "moods shared: ${facts.moods.joinToString(", ") { wire(it, Vibe.serializer().descriptor) }}"
        if (facts.questionRevealed) lines += "the daily question was answered by both"
        if (facts.lettersOpened > 0) lines += "letters opened: ${facts.lettersOpened}"
        if (facts.moments.isNotEmpty()) lines += "moments: ${facts.moments.joinToString(", ")}"
        // glow and grewTo are nullable, and a null one adds no line.
        facts.glow?.let { lines += "glow: ${wire(it, Mood.serializer().descriptor)}" }
        facts.grewTo?.let { lines += "grew into: ${wire(it, Stage.serializer().descriptor)}" }
        // The count is added only when n is non-null: a memory with n = 3 gives "memory: <kind>
        // 3", and one with n = null gives just "memory: <kind>".
        for (memory in facts.memories) lines += "memory: ${memory.kind}${memory.n?.let { " $it" } ?: ""}"
        // A size of 2 means only the trait lines went in and every channel was empty. "a quiet
        // day" is then added so the model still has something to write about.
        if (lines.size == 2) lines += "a quiet day"
        // The header comes first, then the lines joined by newlines, with no trailing newline.
        return "today's facts:\n" + lines.joinToString("\n")
    }

    // An enum's wire string is its serial name, looked up by ordinal in the descriptor.
    private fun wire(e: Enum<*>, names: SerialDescriptor): String = names.getElementName(e.ordinal)
}
