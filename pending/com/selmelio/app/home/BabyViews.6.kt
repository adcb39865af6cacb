/*
 * Shows a hatched baby as a tappable card whose pet drawing rocks when idle and hops and sways
 * when tapped. Three Animatables drive a graphics layer that moves only the drawing. An idle loop
 * drives the rock, and each tap starts the hop and sway. When animations are off, the idle loop
 * never runs and taps still count and give haptic feedback, but nothing moves.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pet.PetCanvas
import com.selmelio.app.pet.PetMood
import com.selmelio.app.pet.rememberBobClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BabyBuddy(baby: HatchedBaby, modifier: Modifier = Modifier) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val bobClock = rememberBobClock(off)
    // Rock is a rotation in degrees, while sway and hop are x and y offsets. All three start at 0
    // and every sequence ends back at 0.
    val rock = remember { Animatable(0f) }
    val sway = remember { Animatable(0f) }
    val hop = remember { Animatable(0f) }
    var wiggles by remember { mutableIntStateOf(0) }

    // idle rock every 3 seconds, unless animations are off
    LaunchedEffect(off) {
        // The effect is keyed on off, so turning animations back on restarts this loop.
        if (off) return@LaunchedEffect
        while (true) {
            delay(3000)
            // Each cycle waits 3000 ms and then runs four 500 ms steps, so the rock repeats about
            // every 5 seconds.
            for (t in listOf(-4f, 4f, -4f, 0f)) rock.animateTo(t, tween(500, easing = FastOutSlowInEasing))
        }
    }

    val named = babyDisplayName(baby.name, baby.nameLocked)
    // Day 0 gets its own just-hatched text. Other ages use a plural chosen by days, so 1 and 3 can
    // read differently.
    val age = if (baby.days == 0) stringResource(R.string.baby_buddy_just_hatched, named, baby.stage.title)
              else pluralStringResource(R.plurals.baby_buddy_days, baby.days, named, baby.stage.title, baby.days)
    val wiggleLabel = stringResource(R.string.baby_wiggles)

    fun wiggle() {
        wiggles++
        @Suppress("DEPRECATION")
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The counter and haptic run even with animations off; only the motion is skipped.
        if (off) return
        // This snapshot lets the coroutine check later whether a newer tap has come in.
        val count = wiggles
        scope.launch {
            // The hop runs in a child coroutine at the same time as the sway. It takes 340 ms
            // against the sway's 1600 ms, so the sway sets when the reset check runs.
            launch {
                hop.animateTo(-30f, tween(170, easing = FastOutSlowInEasing))
                hop.animateTo(0f, tween(170, easing = FastOutSlowInEasing))
            }
            // A newer tap's animateTo on the same Animatable cancels this one, so a burst of taps
            // restarts the sway instead of queueing it.
            for (t in listOf(-10f, 10f, -10f, 0f))
                sway.animateTo(t, tween(400, easing = FastOutSlowInEasing))
            // only the latest tap clears the counter
            if (wiggles == count) wiggles = 0
        }
    }

    CappedFont {
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier.clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.tertiaryContainer)
                    .clickable { wiggle() }.padding(horizontal = 24.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier
                    .graphicsLayer {
                        // These values are read inside the layer block, so animation frames redraw
                        // the layer without recomposing the card.
                        rotationZ = rock.value
                        translationX = sway.value
                        translationY = hop.value
                    }
                    .clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.surface)
                    .padding(18.dp)) {
                    val mood = if (baby.isSleeping) PetMood.Sleeping else PetMood.Happy
                    PetCanvas(baby, Modifier.size(110.dp), animated = !off, mood = mood,
                        animValue = bobClock, pointsLabel = null)
                }
                Spacer(Modifier.height(6.dp))
                Text(age, style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer)
                Text(wiggleLabel, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f))
            }
        }
    }
}
