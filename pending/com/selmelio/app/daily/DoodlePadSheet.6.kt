/*
 * Draws one ink choice of a doodle palette as a filled circle with an offset shadow that grows
 * when selected. The selected flag drives two animations, for size and for shadow offset, while
 * busy dims the dot and blocks clicks. Touch goes through clickable and accessibility through
 * hand-set semantics, and both end in the same onClick callback. The index must be a valid
 * position in both InkNames and Palette.doodleInks.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.core.Palette

/** One selectable ink circle, announced as a radio button. */
@Composable
private fun InkDot(
    index: Int,
    // Picks the ink name and the palette colour of this dot.
    selected: Boolean,
    busy: Boolean,
    off: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same string serves as the content description and as the accessibility click label.
    val desc = stringResource(InkNames[index])
    // Springs the size change; snaps when [off] is set.
    val sp = if (off) snap<Dp>() else spring<Dp>(
        dampingRatio = 0.7f,
        stiffness = Spring.StiffnessMediumLow,
    )
    // Size goes from 32 dp to 38 dp when selected, which stays inside the 44 dp-high box. Size and
    // shadow share one spec, so they move together.
    val size by animateDpAsState(
        if (selected) 38.dp else 32.dp, sp, label = "ink")
    // The shadow offset is 0 dp when unselected, so the shadow circle sits fully hidden under the
    // ink circle and shows only once selected.
    val shadow by animateDpAsState(
        if (selected) 2.dp else 0.dp, sp, label = "inkShadow")

    // Centre alignment stacks both circles, and the shadow's offset then moves it right and down
    // by the shadow value.
    Box(
        modifier
            .height(44.dp)
            .graphicsLayer { alpha = if (busy) 0.5f else 1f }
            .testTag("doodle-ink-$index")
            // Replaces the children's semantics with one radio-button description.
            .clearAndSetSemantics {
                contentDescription = desc
                role = Role.RadioButton
                this.selected = selected
                // This matches the enabled = !busy flag on clickable, so accessibility services
                // also see a busy dot as inactive.
                if (busy) disabled()
                // The action's return value reports whether the click was handled. It is true only
                // when not busy, so a busy dot reports failure instead of silently accepting the
                // action.
                onClick(label = desc) {
                    if (!busy) onClick()
                    !busy
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !busy,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Offset shadow circle behind the ink circle.
        Box(
            Modifier
                .offset(shadow, shadow)
                .size(size)
                .background(Ink, CircleShape)
        )
        // This circle is drawn after the shadow and so sits on top of it, with its 3 dp border
        // drawn within the same size.
        Box(
            Modifier
                .size(size)
                .background(c(Palette.doodleInks[index]), CircleShape)
                .border(3.dp, Ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only a selected dot gets a 10 dp white centre mark with a 2 dp border.
            if (selected) Box(
                Modifier.size(10.dp).background(Color.White, CircleShape)
                    .border(2.dp, Ink, CircleShape))
        }
    }
}
