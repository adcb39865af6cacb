/*
 * Runs the baby hatching sequence as one coroutine script, then renders it through hatchContent. A
 * single effect owns the timeline. It steps the crack count, wobble and name flag, and launches
 * the egg, pop and lean animations, which run alongside the script's own delays. Each
 * recomposition turns the current animation values into transforms. On both paths onPopped is
 * called before onFinished.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pet.rememberBobClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The BabyHatch composable plays the hatching sequence of a baby and runs its animation effect.
// Members used here, declared elsewhere in this file:
//   @Composable fun babyDisplayName(name: String, locked: Boolean): String
//   fun babyHatchTransforms(still: Boolean, leaning: Float, eggGone: Float, popped: Float): BabyTransforms
//   private fun View.confirmHaptic(): Boolean
//   @Composable private fun CappedFont(content: @Composable () -> Unit)
//   @Composable fun hatchContent(modifier: Modifier, hatchedText: String, transforms: BabyTransforms, still: Boolean, baby: HatchedBaby, bobClock: State<Float>, wobble: Animatable<Float, AnimationVector1D>, cracks: Int, named: Boolean, displayName: String)
@Composable
fun BabyHatch(
    baby: HatchedBaby,
    lean: Animatable<Float, AnimationVector1D>,
    onPopped: () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val bobClock = rememberBobClock(off)
    val eggGone = remember { Animatable(0f) }
    val popped = remember { Animatable(0f) }
    val wobble = remember { Animatable(0f) }
    var cracks by remember { mutableIntStateOf(0) }
    var named by remember { mutableStateOf(false) }
    // The latest callbacks are read when the one-shot effect reaches them.
    val onPoppedNow by rememberUpdatedState(onPopped)
    val onFinishedNow by rememberUpdatedState(onFinished)
    // Keyed on Unit, so the script runs once while this composable stays in composition; leaving
    // composition cancels it along with the animations it launched.
    LaunchedEffect(Unit) {
        // With animations off, the name shows at once and onFinished follows onPopped after 400
        // ms.
        if (off) {
            named = true
            launch { eggGone.animateEggGone() }
            launch { popped.animatePopped() }
            onPoppedNow()
            delay(400)
            onFinishedNow()
        } else {
            launch { lean.animateLean() }
            delay(500)
            (1..3).forEach { i ->
                cracks = i
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                wobble.animateTo(0.5f, tween(150, easing = FastOutSlowInEasing))
                wobble.animateTo(0f, tween(150, easing = FastOutSlowInEasing))
                delay(50)
            }
            // Popping starts 100 ms after the egg begins to vanish; the name, confirm haptic and
            // onPopped follow at once.
            launch { eggGone.animateEggGone() }
            delay(100)
            launch { popped.animatePopped() }
            named = true
            view.confirmHaptic()
            onPoppedNow()
            delay(300)
            // A second lean runs on the caller's animatable. onFinished comes 900 ms later, about
            // 2850 ms from the start, without waiting for the launched animations to end.
            launch { lean.animateLean() }
            delay(900)
            onFinishedNow()
        }
    }
    // Reading the animatables' values here makes this composable recompose as they change, so the
    // transforms track the running animations.
    val t = babyHatchTransforms(off, lean.value, eggGone.value, popped.value)
        val displayName = babyDisplayName(baby.name, baby.nameLocked)
        val hatchedText = stringResource(R.string.baby_hatched_plain)
        CappedFont {
            hatchContent(
                modifier = modifier,
                hatchedText = hatchedText,
                transforms = t,
                still = off,
                baby = baby,
                bobClock = bobClock,
                wobble = wobble,
                cracks = cracks,
                named = named,
                displayName = displayName,
            )
        }
    }
