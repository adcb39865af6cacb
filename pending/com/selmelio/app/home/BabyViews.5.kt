/*
 * Shows the baby egg badge: a canvas-drawn egg that wobbles, with a tag below it, inside a
 * provider that caps text scale. A remembered Animatable holds the wobble angle, a launched effect
 * drives it, and the canvas reads it on every frame.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Keeps the pixel density but caps the font scale for its content. For example, a system scale of
 * 2.0 becomes 1.3, while 1.1 passes through unchanged; dp sizes are not affected.
 */
@Composable
private fun CappedFont(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density,
            // Font scale is capped at 1.3×.
            fontScale = min(density.fontScale, 1.30f),
        ),
        content = content,
    )
}

/**
 * The baby egg badge — wobbles every few seconds, except under reduced motion.
 */
@Composable
@Suppress("FunctionName")
fun BabyEggBadge(
    name: String,
    locked: Boolean,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberAnimationsOff()
    val wobble = remember { Animatable(0f) }
    // The effect is keyed on the reduced-motion flag, so changing that setting cancels the running
    // loop and starts again.
    LaunchedEffect(reduced) {
        if (reduced) return@LaunchedEffect
        // Each cycle waits 3 s, then runs four 600 ms tweens in turn, about 5.4 s in all.
        // animateTo suspends until each tween finishes. The loop ends only when the effect is
        // cancelled.
        while (true) {
            delay(3000)
            listOf(-0.4f, 0.4f, -0.4f, 0f).forEach { angle ->
                wobble.animateTo(angle, tween(600, easing = FastOutSlowInEasing))
            }
        }
    }
    // A null result picks the plain description; otherwise the returned name is formatted into the
    // named string.
    val trimmed = babyNameOrNull(name, locked)
    val desc =
        if (trimmed == null) stringResource(R.string.baby_egg_plain)
        else stringResource(R.string.baby_egg_named, trimmed)
    val tag = stringResource(R.string.baby_egg_state)
    CappedFont {
        Column(
            modifier =
                modifier
                    .testTag("homeBabyEgg")
                    .clearAndSetSemantics {
                        contentDescription = desc
                        stateDescription = tag
                    },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(modifier = Modifier.size(width = 56.dp, height = 60.dp)) {
                // Reading wobble.value inside the draw lambda makes each animation frame redraw
                // the canvas without recomposing it.
                drawEgg(Hue.PINK, EggWrap.RIBBON, isDark = false, wobble = wobble.value)
            }
            BabyTag(stringResource(R.string.baby_egg_tag))
        }
    }
}
