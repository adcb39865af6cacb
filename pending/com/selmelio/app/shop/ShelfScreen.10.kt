/*
 * Draws a burst of seven rising sparkle glyphs and sets up the accessibility semantics of a shelf
 * claim button. Each sparkle keeps its own Animatable, which a staggered LaunchedEffect drives
 * from 0 to 1, and its layer lambda reads that value to work out the lift, the scale and a second
 * value that falls from 1 to 0. When animations are off, the effects return early and the layers
 * use a default transform. Claiming always goes through ShelfStore.claim with the set's id.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Shelf
import kotlinx.coroutines.delay

/**
 * Also used as the hard shadow colour behind every sparkle.
 */
private val Ink = Color(0xFF2B1236)

@Composable
private fun RisingSprinkles(modifier: Modifier) {
    // Seven sparkles rise from the bottom of the box, grow and fade out.
    val off = rememberAnimationsOff()
    val density = LocalDensity.current
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Both offset lists below hold exactly seven entries, so raising this count without
        // extending them throws IndexOutOfBoundsException.
        repeat(7) { i ->
            val t = remember { Animatable(0f) }
            LaunchedEffect(Unit) {
                if (off) return@LaunchedEffect
                // Starts are staggered by 40 ms, so the last sparkle (i = 6) begins at 240 ms and
                // ends at 1040 ms.
                delay(i * 40L)
                t.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
            }
            val offsetX = listOf(-60, -36, -14, 8, 30, 50, 64)[i]
            val rise = listOf(100, 130, 90, 140, 110, 125, 95)[i]
            // Even sparkles take the first colour and odd ones the second, with a 1 dp shadow
            // converted to pixels and no blur.
            val style = SelmelioType.shout(18f).copy(
                color = Color(if (i % 2 == 0) 0xFFFFD23F else 0xFFFF5FA2),
                shadow = Shadow(
                    Ink,
                    Offset(with(density) { 1.dp.toPx() }, with(density) { 1.dp.toPx() }),
                    0f,
                ),
            )
            InkText(
                text = "✦",
                style = style,
                modifier = Modifier
                    .offset(x = offsetX.dp, y = 0.dp)
                    .shelfLayer("shelf_sprinkle_$i", density, true) {
                        // Reading t.value inside the lambda ties the layer to the running
                        // animation; for example, with rise 100 and lt 0.5 the glyph sits 50 dp up
                        // at scale 0.85, paired with 0.5.
                        val lt = t.value
                        if (off) RoomLayerTransform() to 0f else
                            RoomLayerTransform(0f, -rise.dp.toPx() * lt, 0.6f + lt * 0.5f, 0f) to (1f - lt)
                    },
            )
        }
    }
}

private fun claimShelf(shelf: ShelfStore, set: Shelf.ShelfSet) {
    shelf.claim(set.id)
}

/**
 * The button is marked disabled only while it is locked and not yet claimed, and the state
 * description is set only once it is claimed.
 */
private fun SemanticsPropertyReceiver.claimSemantics(
    desc: String,
    set: Shelf.ShelfSet,
    stateClaimed: Boolean,
    claimed: String,
    locked: Boolean,
    clickLabel: String,
    shelf: ShelfStore,
) {
    contentDescription = desc
    role = Role.Button
    testTag = "shelf_claim_${set.id}"
    if (stateClaimed) stateDescription = claimed
    if (locked && !stateClaimed) disabled()
    // Returning true reports the click action as handled.
    onClick(label = clickLabel) { shelf.claim(set.id); true }
}
