/*
 * Draws a tappable egg illustration with a small round badge, and the caption column that goes
 * beside it on the egg cards. EggArt passes one interaction source to both pressScale and
 * clickable, so the scale it draws with follows this box's own presses, and a tap calls the
 * caller's onCycle. Screen readers hear only the caption passed in, not the drawing. EggRowInfo
 * chooses the title text from the count and can mark its subtitle for announcement.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.shop.pressScale
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.Hue

// This part of the file holds two composable helpers used by the egg cards:
// the egg artwork with its badge, and the caption column beside it.

@Composable
private fun EggArt(
    tier: EggTier,
    clickLabel: String,
    contentDescription: String,
    onCycle: () -> Unit,
) {
    // remember keeps the same interaction source across recompositions; without it, pressScale and
    // clickable would see a new source each time and presses would be lost.
    val interaction = remember { MutableInteractionSource() }
    val pressScale = pressScale(interaction, true)
    Box(
        Modifier
            .size(58.dp, 64.dp)
            .graphicsLayer {
                // Scaling in graphicsLayer changes only how the box is drawn, not its 58 by 64 dp
                // layout size, so nearby content does not move.
                scaleX = pressScale
                scaleY = pressScale
            }
            .testTag("egg-art")
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = clickLabel,
                role = Role.Button,
                onClick = onCycle,
            )
            .clearAndSetSemantics { this.contentDescription = contentDescription },
    ) {
        // The hue is always Hue.BUTTER; only the tier changes how the egg looks.
        Canvas(Modifier.fillMaxSize()) { drawEgg(Hue.BUTTER, tier = tier) }
        // Offsetting 4 dp right and 2 dp up lets the 20 dp badge stick out past the egg's
        // top-right corner.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(4.dp, (-2).dp)
                .size(20.dp)
                .background(Color.White, CircleShape)
                .border(2.5.dp, Color(0xFF2B1236), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Badge text ignores the user's font scale so it fits the fixed circle.
            val nonScalingStyle = SelmelioType.body(11f, FontWeight.ExtraBold).copy(fontSize = (11f / LocalDensity.current.fontScale).sp)
            // The parent's clearAndSetSemantics hides this glyph from accessibility services, so
            // only the given contentDescription is read.
            InkText("%", style = nonScalingStyle)
        }
    }
}

@Composable
private fun EggRowInfo(count: Int, subtitle: String, live: Boolean, modifier: Modifier) {
    Column(
        // Read the title and subtitle as one utterance.
        modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        InkText(
            if (count == 1) {
                stringResource(R.string.us_eggs_title_one)
            } else {
                pluralStringResource(R.plurals.us_eggs_many, count, count)
            },
            SelmelioType.body(17f, FontWeight.Black),
        )
        // Announced politely on change, but only while `live` is set.
        InkText(
            subtitle,
            style = SelmelioType.body(13f, FontWeight.ExtraBold),
            modifier = if (live) {
                Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                }
            } else {
                // When live is false, this empty Modifier leaves the subtitle as ordinary text
                // that is not announced.
                Modifier
            },
        )
    }
}
