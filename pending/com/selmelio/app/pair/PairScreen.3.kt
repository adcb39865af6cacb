/*
 * Builds the practice card from four slot lambdas (egg, title, note, button) and passes them to
 * practiceCardSticker inside a StickerCard. An Animatable rotation, driven by a LaunchedEffect
 * keyed on off, makes the egg sway. The accessibilityScale flag, taken from the font scale,
 * switches text alignment and is also passed to the layout. The button's look follows enabled and
 * busy.
 */
package com.selmelio.app.pair

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue

// The practice card: a swaying egg, the title, the note and the start button on a sticker.
@Composable
fun PracticeCard(off: Boolean, enabled: Boolean, busy: Boolean, onStart: () -> Unit) {
    // True from a font scale of 1.5 upward, so 1.5 centres the title and note while 1.3 keeps them
    // start-aligned.
    val accessibilityScale = LocalDensity.current.fontScale >= 1.5f
    // Remembered so the angle survives recomposition, starting upright at 0 degrees.
    val sway = remember { Animatable(0f) }
    // Because the effect is keyed on off, toggling it cancels the running animation and restarts
    // with the other branch.
    LaunchedEffect(off) {
        if (off) {
            sway.snapTo(0f)
        } else {
            // Rocks between the current angle and 8 degrees, 900 ms each way, reversing until the
            // effect is cancelled.
            sway.animateTo(
                8f,
                infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            )
        }
    }
    // Resolved here because the button's semantics block is not composable and cannot call
    // stringResource.
    val waiting = stringResource(R.string.pair_practice_hint)
    // The egg is decorative, so its semantics are cleared to keep it out of accessibility
    // services.
    val eggContent: @Composable (Modifier) -> Unit = { m ->
        Canvas(
            modifier = m
                .testTag("pair_practice_egg")
                .graphicsLayer {
                    // Reading sway.value in the layer block updates rotation each frame without
                    // recomposing; off forces 0 even before the snap lands.
                    rotationZ = if (off) 0f else sway.value
                    // Pivot sits at horizontal centre, 91.7% down, so the egg rocks about a point
                    // near its base.
                    transformOrigin = TransformOrigin(0.5f, 0.917f)
                }
                .clearAndSetSemantics {},
            onDraw = { drawEgg(this, Hue.TANGERINE, EggWrap.RIBBON, from = null, pack = 0) },
        )
    }
    // Marked as a heading so screen readers can jump to it.
    val titleContent: @Composable () -> Unit = {
        InkText(
            text = stringResource(R.string.pair_practice_title),
            style = SelmelioType.body(17f, FontWeight.Black).copy(
                textAlign = if (accessibilityScale) TextAlign.Center else TextAlign.Start,
            ),
            modifier = Modifier.semantics { heading() },
        )
    }
    val noteContent: @Composable () -> Unit = {
        BasicText(
            text = stringResource(R.string.pair_practice_note),
            style = SelmelioType.hand(20f).copy(
                textAlign = if (accessibilityScale) TextAlign.Center else TextAlign.Start,
            ),
            modifier = Modifier.rotate(-2f),
        )
    }
    // Filled ink only when enabled and not busy, outlined while busy, and it announces the hint as
    // its state.
    val buttonContent: @Composable (Modifier) -> Unit = { m ->
        PillButton(
            label = stringResource(R.string.pair_practice_button),
            onClick = onStart,
            modifier = m
                .testTag("pair_practice_button")
                .semantics { stateDescription = waiting },
            color = Color(0xFFFFD23F),
            ink = enabled && !busy,
            outlineInk = busy,
        )
    }
    StickerCard(
        modifier = Modifier.fillMaxWidth(),
        container = Color(0xFFC9F5DF),
        radius = 26.dp,
        edge = 4.dp,
    ) {
        // Passes the card's content receiver on explicitly so the slots are placed inside it.
        practiceCardSticker(accessibilityScale, eggContent, titleContent, noteContent, buttonContent, this)
    }
}
