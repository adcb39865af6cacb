/*
 * Maps each gesture to its two string resources: the short name for chips and labels, and the
 * long, spoken name for tiles, toasts and screen readers.
 */
package com.selmelio.app.visit

import androidx.annotation.StringRes
import com.selmelio.app.R
import com.selmelio.core.model.GestureKind

/** The gesture's short name, for example "poke" or "hiii". */
@StringRes
fun shortName(kind: GestureKind): Int = when (kind) {
    GestureKind.POKE -> R.string.gesture_poke
    GestureKind.SMOOCH -> R.string.gesture_smooch
    GestureKind.FLOWERS -> R.string.gesture_flowers
    GestureKind.PAT -> R.string.gesture_pat
    GestureKind.SQUEEZE -> R.string.gesture_squeeze
    GestureKind.MORNING -> R.string.gesture_morning
    GestureKind.NOTE -> R.string.gesture_note
    GestureKind.BALLOON -> R.string.gesture_balloon
    GestureKind.WAVE -> R.string.gesture_wave
    GestureKind.NIGHT -> R.string.gesture_night
    // The high five has no gesture name of its own; its chat shout names it.
    GestureKind.HIGHFIVE -> R.string.chat_shout_highfive
}

/** The gesture's long name, for example "good morning" or "big squeeze". */
@StringRes
fun longName(kind: GestureKind): Int = when (kind) {
    GestureKind.POKE -> R.string.gesture_poke_a11y
    GestureKind.SMOOCH -> R.string.gesture_smooch_a11y
    GestureKind.FLOWERS -> R.string.gesture_flowers_a11y
    GestureKind.PAT -> R.string.gesture_pat_a11y
    GestureKind.SQUEEZE -> R.string.gesture_squeeze_a11y
    GestureKind.MORNING -> R.string.gesture_morning_a11y
    GestureKind.NOTE -> R.string.gesture_note_a11y
    GestureKind.BALLOON -> R.string.gesture_balloon_a11y
    GestureKind.WAVE -> R.string.gesture_wave_a11y
    GestureKind.NIGHT -> R.string.gesture_night_a11y
    GestureKind.HIGHFIVE -> R.string.chat_shout_highfive
}
