/*
 * Maps each pet mood to the soft colour drawn behind the pet, the same palette the widget card
 * and the notification avatar use.
 */
package com.selmelio.app.home

import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.Mood

/** The backdrop colour for [mood], for example butter yellow for a radiant pet. */
fun moodBackdrop(mood: Mood): Color = when (mood) {
    Mood.RADIANT -> Color(0xFFFFD23F)
    Mood.HAPPY, Mood.SLEEPY -> Color(0xFFFFD9E6)
    Mood.MEH -> Color(0xFFD9CDD3)
    Mood.SCRUFFY -> Color(0xFFC9B89D)
    Mood.GREMLIN -> Color(0xFF8E9C63)
}
