/*
 * Compose and display helpers for the pet screens: a per-frame clock that drives bobbing
 * animations, and mappings from the hue, ears and gear model values to string resources and
 * colors.
 */
package com.selmelio.app.pet

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import com.selmelio.app.R
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue

/** Seconds since the first frame, updated every frame unless [off]. */
@Composable
internal fun rememberBobClock(off: Boolean): State<Double> {
    val elapsed = remember { mutableDoubleStateOf(0.0) }
    LaunchedEffect(off) {
        if (off) return@LaunchedEffect
        // The first frame's time is the zero point, so a frame 1500 ms later sets 1.5. Turning the
        // clock off stops the updates but keeps the last value.
        val start = withFrameMillis { it }
        while (true) withFrameMillis { now -> elapsed.doubleValue = (now - start) / 1000.0 }
    }
    return elapsed
}

@StringRes
internal fun hueLabel(hue: Hue): Int = when (hue) {
    Hue.PINK -> R.string.hue_pink
    Hue.MINT -> R.string.hue_mint
    Hue.BUTTER -> R.string.hue_butter
    Hue.SKY -> R.string.hue_sky
    Hue.TANGERINE -> R.string.hue_tangerine
    Hue.WHITE -> R.string.hue_white
}

@StringRes
internal fun earsLabel(ears: Ears): Int = when (ears) {
    Ears.BUNNY -> R.string.ears_bunny
    Ears.KITTY -> R.string.ears_kitty
    Ears.BEAR -> R.string.ears_bear
    Ears.FLOPPY -> R.string.ears_floppy
}

/**
 * Every gear other than flower and bow falls back to the none label.
 */
@StringRes
internal fun gearLabel(gear: Gear): Int = when (gear) {
    Gear.FLOWER -> R.string.gear_flower
    Gear.BOW -> R.string.gear_bow
    else -> R.string.gear_none
}

/**
 * Colors are packed as 0xAARRGGBB with an opaque alpha byte.
 */
internal fun hueColor(hue: Hue): Long = when (hue) {
    Hue.PINK -> 0xFFFF9EC4
    Hue.MINT -> 0xFF8FE8C0
    Hue.BUTTER -> 0xFFFFE07A
    Hue.SKY -> 0xFFA3D2FF
    Hue.TANGERINE -> 0xFFFFB27A
    Hue.WHITE -> 0xFFFFFFFF
}
