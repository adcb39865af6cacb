/*
 * Draws a room card: a white sticker box with a 3:2 shape, filled by a canvas that paints the room
 * layout, with both pets aligned bottom center and a caller-supplied overlay added last. The box's
 * measured width sets a scale unit of width divided by 600, which both the pet padding and the
 * overlay use.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.drawRoomLayout
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.RoomLayout

// Card showing the room layout with both couple pets side by side and an overlay on top.
@Composable
fun RoomCard(
    layout: RoomLayout,
    couple: CoupleState,
    petsAlpha: Float,
    drawItems: Boolean,
    label: String?,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.(Dp) -> Unit,
) {
    // The placed items are left out unless drawItems is set.
    val drawn = if (drawItems) layout else layout.copy(items = emptyList())
    // The fixed vertical padding is applied before the caller's modifier.
    Box(Modifier.padding(vertical = 8.dp).then(modifier), contentAlignment = Alignment.TopStart) {
        // When a label is given, it replaces all child semantics, so accessibility services see
        // one description for the whole card.
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .aspectRatio(1.5f)
                .sticker(Color.White, radius = 20.dp, borderWidth = 4.dp)
                .then(if (label != null) Modifier.clearAndSetSemantics { contentDescription = label } else Modifier),
        ) {
            // For example, a 300dp-wide card gives a unit of 0.5.
            val unit = maxWidth / 600f
            Canvas(Modifier.fillMaxSize()) { drawRoomLayout(drawn) }
            // Both couple pets side by side, the partner's pet mirrored.
            val petSize = minOf(120.dp, maxWidth * 0.24f)
            // The bottom padding scales with the unit, so 300dp gives 5dp; the empty semantics
            // block hides both pets from accessibility.
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp * unit.value).alpha(petsAlpha)
                    .clearAndSetSemantics { },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val me = couple.myPet
                val them = couple.theirPet
                // Both pets always use Mood.HAPPY, whatever their state.
                Canvas(Modifier.size(petSize)) { drawPet(PetLook(me.design.hue, me.design.ears, Mood.HAPPY, me.outfit), 0.0) }
                // The horizontal flip is applied to the drawn output, not to the layout size.
                Canvas(Modifier.size(petSize).graphicsLayer { scaleX = -1f }) { drawPet(PetLook(them.design.hue, them.design.ears, Mood.HAPPY, them.outfit), 0.0) }
            }
            // Called last, so the overlay is composed above the room and pets.
            overlay(unit)
        }
    }
}
