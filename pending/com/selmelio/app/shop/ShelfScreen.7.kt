/*
 * Draws one shelf sticker. While unearned it is a dashed empty slot with a question mark; once
 * earned it is a circular emblem that scales up and straightens as progress animates from 0 to 1.
 * Progress uses a spring, or a 250 ms tween when off is true. Tapping an earned sticker always
 * gives haptic feedback and, unless off, launches bop.kick, and bop's value then lifts the
 * sticker. Semantics are replaced as a whole, so the sticker reads as one labeled node that is a
 * button only when earned.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.drawSouvenir
import com.selmelio.core.model.PetDesign
import kotlinx.coroutines.launch

private val ink = Color(0xFF2B1236)
/**
 * Ink at 45% alpha, used for the dashed outline of the unearned slot.
 */
private val dashInk = ink.copy(alpha = 0.45f)

@Composable
private fun Sticker(
    id: String,
    earned: Boolean,
    size: androidx.compose.ui.unit.Dp,
    tilt: Float,
    design: PetDesign,
    modifier: Modifier,
) {
    val off = com.selmelio.app.design.rememberAnimationsOff()
    val view = androidx.compose.ui.platform.LocalView.current
    val stickerScope = rememberCoroutineScope()
    val a11yName = shelfSetName(id)
    val progress by animateFloatAsState(
        targetValue = if (earned) 1f else 0f,
        // A little springy pop when it lands.
        animationSpec = if (off) tween(250) else spring(dampingRatio = 0.5f, stiffness = 300f),
        label = "sticker",
    )
    // Per-sticker bop: tapping an owned sticker wobbles it.
    val bop = remember { androidx.compose.animation.core.Animatable(0f) }

    // a11y: the sticker names its set instead of reading as a bare drawing.
    val a11yLabel = if (earned) {
        androidx.compose.ui.res.stringResource(R.string.shelf_sticker_a11y, a11yName)
    } else {
        // Explicitly tell the reader it's an unearned slot.
        androidx.compose.ui.res.stringResource(R.string.shelf_sticker_not_yet, a11yName)
    }
    val renderedEmblem = emblem(id)
    // Keying remember on view, off, stickerScope and bop keeps one lambda instance across
    // recompositions, shared by clickable and the semantics onClick.
    val action = remember(view, off, stickerScope, bop) { {
        view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        // When off, the coroutine never starts, so bop stays at 0 and the sticker is never lifted.
        if (!off) stickerScope.launch {
            bop.kick(intensity = 1f)
        }
    } }
    // The null indication means no ripple is shown. clearAndSetSemantics drops clickable's own
    // semantics, so role and onClick are set again there, and returning true reports the click as
    // handled.
    Box(modifier.size(size).then(if (earned) Modifier.clickable(remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, null, onClick = action, role = androidx.compose.ui.semantics.Role.Button) else Modifier)
        .clearAndSetSemantics { contentDescription = a11yLabel; testTag = "shelf_sticker_$id"; if (earned) { role = androidx.compose.ui.semantics.Role.Button; onClick { action(); true } } }, // a11y
        contentAlignment = Alignment.Center) {
            // Unearned: a dashed empty slot with "?". Earned: the emblem pops in on the spring.
            if (!earned && progress < 0.01f) {
                // This slot shows only while the sticker is unearned and progress is below 0.01,
                // so it never overlaps a visible emblem.
                Box(Modifier.size(size).then(dashed(size / 2, dashInk)), contentAlignment = Alignment.Center) {
                    InkText("?", SelmelioType.shout(20f).copy(color = ink.copy(alpha = 0.35f)))
                }
            }
            if (progress > 0.01f) {
                val clip = progress.coerceIn(0f, 1f)
            // For example, progress 0 gives scale 0.2, 0.5 gives 0.6 and 1 gives 1. Spring
            // overshoot above 1 can briefly overscale, while clip caps the rotation and shadow.
            val pop = if (off) 1f else 0.2f + 0.8f * progress
            Box(Modifier.size(size).graphicsLayer {
                scaleX = pop; scaleY = pop
                // With clip 0.5 and tilt 5, the rotation is -4 + 5 = 1 degree. At full progress
                // only the tilt remains.
                rotationZ = (1f - clip) * -8f + tilt
                shadowElevation = 10f * clip
                // A bop value of 1 lifts the sticker by 6 dp, converted to pixels inside the layer
                // scope.
                translationY = -bop.value * 6.dp.toPx()
            }, contentAlignment = Alignment.TopStart) {
                // This circle is drawn first and shifted 3 dp right and down, so it shows behind
                // the emblem as a hard drop shadow.
                Box(Modifier.size(size).offset(3.dp, 3.dp).background(ink, CircleShape))
                Box(Modifier.size(size).background(renderedEmblem.ink, CircleShape).border(3.dp, ink, CircleShape), contentAlignment = Alignment.Center) {
                    // The art is sized at 73% of the sticker, so a 48 dp sticker gives 35.04 dp.
                    val es = size * 0.73f
                    // Souvenir art is drawn on a Canvas. Without it, ShelfPet draws the design
                    // with the emblem's gear and finish.
                    if (renderedEmblem.souvenir != null) {
                        val emblem = renderedEmblem
                        Canvas(Modifier.size(es)) { drawSouvenir(this, emblem.souvenir) }
                    } else ShelfPet(design, renderedEmblem.gear, renderedEmblem.finish, es)
                }
            }
            }
    }
}
