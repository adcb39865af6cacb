/*
 * Reveals a partner's turn for one day, giving it a scale pop and a spoken cue whenever the reveal
 * tick changes, and a locked-turn cue at most once per day. The two effects run separately: one
 * keyed on revealTick and one on the locked state and day. A caller-owned set, when given, records
 * days already announced as locked, so the cue survives recomposition.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat
import kotlinx.coroutines.delay

// Plays the reveal animation, announces the turn and keeps the locked-turn
// announcement from repeating.
@Composable
fun TurnReveal(
    day: TurnDay,
    partnerName: String,
    revealTick: Int,
    announce: ((String) -> Unit)? = null,
    announcedLocked: MutableSet<String>? = null,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    // Without a caller-supplied announcer, speak through the view's accessibility service.
    val say = announce ?: remember(view) { { s: String -> view.announceForAccessibility(s) } }
    val bothInLabel = stringResource(R.string.turn_both_in)
    val lockedA11y = stringResource(R.string.turn_locked_a11y, partnerName)
    // Starts at the first revealTick, so the initial composition returns early without a pop. Only
    // a later change, such as 3 to 4, animates.
    val shownTick = remember { mutableIntStateOf(revealTick) }
    val pop = remember { Animatable(1f) }

    // Announce and pop once per new tick, with the haptic after a short pause.
    LaunchedEffect(revealTick) {
        if (revealTick == shownTick.intValue) return@LaunchedEffect
        shownTick.intValue = revealTick
        // Drops the scale to zero so the animation below grows it back to full size.
        pop.snapTo(0f)
        say(bothInLabel)
        delay(300)
        view.confirmHaptic()
        // With animations off, a plain 200 ms tween is used. Otherwise an underdamped spring
        // (damping 0.65) overshoots and bounces.
        if (off) pop.animateTo(1f, animationSpec = tween(200))
        else pop.animateTo(1f, animationSpec = spring(dampingRatio = 0.65f, stiffness = 120f))
    }

    val format = day.turnFormat
    // A doodle turn without a doodle counts as locked. Keyed on day.day so the
    // announcement latch follows the day, not the slot.
    val theirs = day.theirs
    val locked = theirs != null && (theirs.isLocked || (format == TurnFormat.DOODLE && theirs.doodle == null))
    LaunchedEffect(locked, day.day) {
        // add returns false for a day already in the set, so the cue is skipped. With no set the
        // result is null, which passes, so the cue repeats whenever the key changes.
        if (locked && (announcedLocked?.add(day.day) != false)) say(lockedA11y)
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Receives the pop scale and this constraints scope.
        revealContent(format, day, pop, off, partnerName, this)
    }
}
