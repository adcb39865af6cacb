/*
 * Draws the draft card on the pair screen, and the DraftView flags pick one of two sticker cards:
 * a swaying wrapped egg with a handwritten note and an edit link, or a prompt to pair first. If
 * wrapped is true it wins even when pairFirst is also set, and if neither flag holds nothing is
 * drawn. Each card builds its pieces as local composable lambdas, then stacks them in a Column
 * that centers itself at large font scales. The off flag stops the egg's animation and keeps it
 * upright.
 */
package com.selmelio.app.pair

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.signin.DraftView
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg

/**
 * Card for the current draft: the wrapped egg with its note and edit control,
 * or the "make it first" prompt when the draft waits for a pair.
 */
@Composable
fun DraftCard(
    draft: DraftView,
    off: Boolean,
    onEdit: () -> Unit,
    onMakeFirst: () -> Unit,
) {
    // Large font scales switch the card to a centered layout.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    // Checked before pairFirst, so a wrapped draft always shows the egg card.
    if (draft.wrapped) {
        val eggA11y = stringResource(R.string.pair_draft_egg_a11y)
        val editA11y = stringResource(R.string.pair_draft_edit_a11y)
        val editHint = stringResource(R.string.pair_draft_edit_hint)
        // Remembered so the sway value and its running animation survive recomposition, and it
        // starts upright at 0.
        val sway = remember { Animatable(0f) }
        // With motion off the egg holds still; otherwise it sways back and forth up to 8°.
        LaunchedEffect(off) {
            if (off) {
                sway.snapTo(0f)
            } else {
                // Reverse mode runs 0→8 in 900 ms and then 8→0, so one full swing takes 1.8 s and
                // the tilt never goes negative.
                sway.animateTo(
                    8f,
                    infiniteRepeatable(
                        tween(durationMillis = 900, easing = FastOutSlowInEasing),
                        RepeatMode.Reverse,
                    ),
                )
            }
        }
        val egg: @Composable (Modifier) -> Unit = { m ->
            Canvas(
                m
                    .testTag("pair_draft_egg")
                    .graphicsLayer {
                        // Reading sway.value inside the graphicsLayer block means each frame only
                        // redraws the layer and does not recompose. The off check keeps the egg at
                        // 0° even before the effect has snapped it.
                        rotationZ = if (off) 0f else sway.value
                        // With the 92 dp size used below, the pivot sits 46 dp across and about 84
                        // dp down.
                        transformOrigin = TransformOrigin(0.5f, 0.917f) // pivot at bottom
                    }
                    .semantics {
                        contentDescription = eggA11y
                        role = Role.Image
                    },
            ) { drawEgg(draft.hue, EggWrap.RIBBON, true, wobble = 0.0) }
        }
        // The apostrophe pass is remembered per raw string, so it reruns only when the resource
        // text changes. The note is hidden from screen readers, since the egg and edit control
        // carry their own descriptions.
        val note: @Composable (Modifier) -> Unit = { m ->
            val rawHint = stringResource(R.string.pair_draft_note)
            val rendered = remember(rawHint) { curlyApostrophes(rawHint) }
            BasicText(
                rendered,
                m.rotate(-2f).semantics { hideFromAccessibility() },
                style = SelmelioType.hand(24f).copy(
                    textAlign = if (largeText) TextAlign.Center else TextAlign.Start,
                ),
            )
        }
        // The clickable gives the hint text a button role. The description replaces the visible
        // hint for screen readers.
        val edit: @Composable () -> Unit = {
            BasicText(
                editHint,
                Modifier
                    .clickable(role = Role.Button, onClick = onEdit)
                    .semantics { contentDescription = editA11y },
                style = SelmelioType.hand(18f),
            )
        }
        StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFF4C8), 26.dp, 4.dp) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = if (largeText) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                // The egg is a fixed 92 dp square, and this fixed size is what keeps the sway
                // pivot stable.
                egg(Modifier.size(92.dp))
                Spacer(Modifier.height(4.dp))
                note(Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                edit()
            }
        }
    } else if (draft.pairFirst) {
        val title: @Composable () -> Unit = {
            BasicText(
                "The egg unwraps after you pair, but you can still send hats.",
                style = SelmelioType.hand(19f),
            )
        }
        val onMakeFirstA11y = stringResource(R.string.pair_make_first_a11y)
        // Takes a modifier so the caller can widen it. Full width makes the whole row of the card
        // the tap target.
        val makeFirst: @Composable (Modifier) -> Unit = { m ->
            BasicText(
                "Make it happen",
                m
                    .clickable(role = Role.Button, onClick = onMakeFirst)
                    .semantics { contentDescription = onMakeFirstA11y },
                style = SelmelioType.hand(20f),
            )
        }
        // Unlike the egg card, this call passes no fourth argument, so StickerCard uses its own
        // default there.
        StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFD9E6), 26.dp) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = if (largeText) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                title()
                Spacer(Modifier.height(10.dp))
                makeFirst(Modifier.fillMaxWidth())
            }
        }
    }
}
