/*
 * Maps each pet mood to the string resource that names it, for captions and spoken descriptions.
 */
package com.selmelio.app.home

import androidx.annotation.StringRes
import com.selmelio.app.R
import com.selmelio.core.model.Mood

/** The word for [mood], for example "sleepy". */
@StringRes
fun moodLabel(mood: Mood): Int = when (mood) {
    Mood.RADIANT -> R.string.mood_radiant
    Mood.HAPPY -> R.string.mood_happy
    Mood.SLEEPY -> R.string.mood_sleepy
    Mood.MEH -> R.string.mood_meh
    Mood.SCRUFFY -> R.string.mood_scruffy
    Mood.GREMLIN -> R.string.mood_gremlin
}
