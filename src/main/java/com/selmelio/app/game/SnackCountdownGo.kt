/*
 * Watches the counting and playing flags and reacts only to the step from counting to playing. On
 * that step it plays a confirm haptic and raises a go flag for half a second.
 */
package com.selmelio.app.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import com.selmelio.app.visit.confirmHaptic
import kotlinx.coroutines.delay

/** Detects the countdown → playing edge: haptic + brief "go" flag. */
@Composable
private fun SnackCountdownGo(counting: Boolean, playing: Boolean) {
    val view = LocalView.current
    // Holds the counting value from the previous effect run, so it survives recomposition and
    // restarts of the effect.
    val wasCounting = remember { mutableStateOf(false) }
    var goShown by remember { mutableStateOf(false) }
    LaunchedEffect(counting, playing) {
        // Fires only when the last run saw counting true and now counting is off while playing is
        // on. For example, keys (true, false) followed by (false, true) qualify, but (false, true)
        // followed by (false, true) does not.
        if (wasCounting.value && !counting && playing) {
            goShown = true
            view.performHapticFeedback(confirmHaptic())
            delay(500)
            goShown = false
        }
        // Recorded last, so the next key change compares against this run's counting value.
        wasCounting.value = counting
    }
}
