/*
 * Draws one Vibe as a tappable tile, with its emoji above its label inside a sticker-styled column
 * tinted by the vibe. The `sel` flag drives three effects: a spring scale-up, larger values passed
 * to `sticker`, and a dashed outline drawn behind the content. The `dim` flag stops the scale-up
 * and makes any scale change jump instantly. The tile replaces its semantics with a single
 * selectable button, and that button's action calls the same `onClick` as a pointer tap.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label

// === Emoji-tile vibe selector ===================================================

// One selectable mood tile: scales up and gets a dashed outline while selected.
@Composable
private fun MoodTile(v: Vibe, sel: Boolean, dim: Boolean, onClick: () -> Unit) {
    // The interaction source is remembered so `clickable` gets the same instance on every
    // recomposition. Because the indication is null, a tap shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    // The target is 1.03 only when `sel` is true and `dim` is false. For example, `sel` = true
    // with `dim` = true gives 1f, and `snap` applies that change in a single frame.
    val scale by animateFloatAsState(
        targetValue = if (sel && !dim) 1.03f else 1f,
        animationSpec = if (dim) snap() else spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "tile",
    )
    val outline = Color(0xFFFF4D3D)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .padding(6.dp)
            .drawBehind {
                // The outline is drawn after `padding`, so the offset of 6f * density px equals
                // the 6.dp padding. The stroke therefore lands on the tile's outer edge. At
                // density 2, it starts at (-12, -12) and is 24 px wider and taller than the padded
                // content.
                if (sel) {
                    // Outline reaches 6 px-per-density beyond the padded bounds on every side
                    drawRoundRect(
                        color = outline,
                        topLeft = Offset(-6f * density, -6f * density),
                        size = Size(size.width + 12f * density, size.height + 12f * density),
                        cornerRadius = CornerRadius(28f * density),
                        style = Stroke(
                            width = 3.5f * density,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(5f * density, 5f * density),
                            ),
                        ),
                    )
                }
            }
            .testTag("mood_tile_${v.name}")
            .clearAndSetSemantics {
                // Clearing the semantics hides the child text and emoji, so a screen reader
                // announces the label once, as one button.
                contentDescription = v.label
                role = Role.Button; selected = sel
                // Returning true reports that the accessibility click was handled.
                onClick { onClick(); true }
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(v.tint, 22.dp, if (sel) 5.dp else 2.dp, if (sel) 4.dp else 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 64.dp row gives every tile the same emoji height, so the labels below
            // start at the same offset.
            Box(Modifier.fillMaxWidth().height(64.dp).padding(top = 4.dp), contentAlignment = Alignment.Center) {
                Emoji(v.emoji, 40)
            }
            // The minimum height of 34.dp reserves room for short labels. Longer labels are cut to
            // three lines, ending with an ellipsis.
            InkText(
                v.label,
                style = SelmelioType.body(14f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                modifier = Modifier.heightIn(min = 34.dp).padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
