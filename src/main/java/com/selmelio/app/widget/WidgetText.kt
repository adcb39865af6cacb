/*
 * Maps each widget state to user-facing text through `Context.getString`: a full caption, a
 * compact label and an accessibility description. `caption` is the base, and `compactCaption`
 * falls back to it for any case it does not shorten. `description` uses `moodWord` to put the
 * pet's mood into a sentence. `caption`, `description` and `moodWord` list every case, so a new
 * state or mood will not compile until it gets a branch. `compactCaption` ends in `else`, so a new
 * state quietly reuses the full caption.
 */
package com.selmelio.app.widget

import android.content.Context

import com.selmelio.app.R
import com.selmelio.core.model.Mood

/** All widget copy, resolved from string resources. */
object WidgetText {

    /**
     * Every pet caption is a format string that takes the pet's name, except the gremlin one.
     */
    fun caption(context: Context, state: WidgetState): String = when (state) {
        WidgetState.SignedOut -> context.getString(R.string.widget_sign_in)
        WidgetState.Loading -> context.getString(R.string.widget_loading)
        WidgetState.PickAPet -> context.getString(R.string.widget_pick_a_pet)
        is WidgetState.NotHatched -> context.getString(R.string.widget_not_hatched)
        is WidgetState.Pet -> when (state.mood) {
            Mood.RADIANT -> context.getString(R.string.widget_caption_radiant, state.name)
            Mood.HAPPY -> context.getString(R.string.widget_caption_happy, state.name)
            Mood.SLEEPY -> context.getString(R.string.widget_caption_sleepy, state.name)
            Mood.MEH -> context.getString(R.string.widget_caption_meh, state.name)
            Mood.SCRUFFY -> context.getString(R.string.widget_caption_scruffy, state.name)
            // No name argument is passed here, so this caption is the same for every pet.
            Mood.GREMLIN -> context.getString(R.string.widget_caption_gremlin)
        }
    }

    /**
     * The short label for compact cells. With [bigText], the egg and pick prompts use their
     * short strings; a pet shows only its name; sign-in always uses its short string.
     */
    fun compactCaption(context: Context, state: WidgetState, bigText: Boolean): String =
        when (state) {
            is WidgetState.NotHatched ->
                if (bigText) context.getString(R.string.widget_egg_short) else caption(context, state)
            // Signed-out always uses the short sign-in string, whatever `bigText` is.
            WidgetState.SignedOut -> context.getString(R.string.widget_sign_in_short)
            // Without `bigText`, the pick prompt falls back to the full caption; `Loading` always
            // takes the `else` branch.
            WidgetState.PickAPet ->
                if (bigText) context.getString(R.string.widget_pick_short) else caption(context, state)
            is WidgetState.Pet -> state.name
            else -> caption(context, state)
        }

    /**
     * The full accessibility description of the widget.
     */
    fun description(context: Context, state: WidgetState): String {
        return when (state) {
            WidgetState.SignedOut -> context.getString(R.string.widget_a11y_signed_out)
            WidgetState.Loading -> context.getString(R.string.widget_a11y_loading)
            WidgetState.PickAPet -> context.getString(R.string.widget_a11y_pick_a_pet)
            is WidgetState.NotHatched -> context.getString(R.string.widget_a11y_egg)
            is WidgetState.Pet -> {
                // While cuddling, the whole description becomes the cuddle string, and the name,
                // mood and glow are dropped.
                if (state.cuddle != null) {
                    context.getString(R.string.cuddle_a11y)
                } else {
                    // The format arguments are, in order, the name, the lowercased mood word and
                    // the rounded integer glow.
                    context.getString(
                        R.string.widget_a11y,
                        state.name,
                        moodWord(context, state.mood),
                        state.glow,
                    )
                }
            }
        }
    }

    /**
     * Uses the same mood-to-string mapping shape as `caption`, but these strings are mood words
     * without the pet's name.
     */
    private fun moodWord(context: Context, mood: Mood): String {
        val word = when (mood) {
            Mood.RADIANT -> R.string.mood_radiant
            Mood.HAPPY -> R.string.mood_happy
            Mood.SLEEPY -> R.string.mood_sleepy
            Mood.MEH -> R.string.mood_meh
            Mood.SCRUFFY -> R.string.mood_scruffy
            Mood.GREMLIN -> R.string.mood_gremlin
        }
        // Lowercased with Kotlin's locale-invariant `lowercase()`, so the word can sit
        // mid-sentence in the description.
        return context.getString(word).lowercase()
    }
}
