/*
 * Renders a room item as a rounded tile whose accessibility node stands in for the art drawn
 * inside it. ItemTile picks the tile's colour, opacity and spoken actions from the item's placed
 * and removable flags, then hands ItemArt a height 4 less than its own. ItemArt draws furniture at
 * its own size and scales other kinds up, cropping them to the slot.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.generated.resources.Res
import com.selmelio.app.generated.resources.room_action_remove
import com.selmelio.app.generated.resources.room_item_stamped
import com.selmelio.core.art.RoomArt
import com.selmelio.core.art.drawRoomItem
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind
import org.jetbrains.compose.resources.stringResource

/**
 * One item in the room: its vector art over a soft rounded tile.
 */
@Composable
private fun ItemTile(
    item: RoomItem,
    onTap: (RoomItem) -> Unit,
    modifier: Modifier = Modifier,
    tileHeight: Dp = 96.dp,
) {
    val shape = RoundedCornerShape(14.dp)
    val a11y = item.meta()
    val disabledDescription = stringResource(Res.string.room_item_stamped)
    val removeLabel = stringResource(Res.string.room_action_remove)
    var label = a11y.label
    val inactive = !item.placed
    val removable = item.canBeRemovedWithATap
    // Placed items get pink at 40% alpha and unplaced ones deep at 18%, on top of the whole tile's
    // 0.7 alpha.
    val container = if (item.placed) RoomPalette.softPink.copy(alpha = 0.4f) else RoomPalette.deep.copy(alpha = 0.18f)
    Box(
        modifier = modifier
            .height(tileHeight)
            .alpha(if (item.placed) 1f else 0.7f)
            .clip(shape)
            .background(container, shape)
            .clearAndSetSemantics {
                // Because clearAndSetSemantics drops the children's semantics, this label is all a
                // screen reader hears for the tile.
                contentDescription = label
                // An unplaced tile gives only its label, with no role or action.
                if (!inactive) {
                    role = Role.Button
                    // A tile that can't be removed stays a button but reads as disabled,
                    // with the reason as its state.
                    if (removable) {
                        // The accessibility click action is announced with removeLabel and passes
                        // the item to onTap. Returning true reports the action as handled.
                        onClick(label = removeLabel) {
                            onTap(item)
                            true
                        }
                    } else {
                        disabled()
                        stateDescription = disabledDescription
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // With the default 96.dp tile, the art is given tall = 92.
        ItemArt(item, tall = tileHeight.value.toInt() - 4)
    }
}

/**
 * An owned item's vector art, drawn on a canvas [tall] dp high. The art itself carries no
 * semantics; the tile around it speaks for it.
 */
@Composable
fun ItemArt(item: RoomItem, modifier: Modifier = Modifier, tall: Int) {
    if (item.kind == RoomKind.FURNITURE) {
        val artboard = RoomArt.viewBox(item.id)
        val h = tall.dp
        // Two-wide furniture fills the row; any other piece gets a square canvas.
        val fixed: Dp? = if (item.width == 2) null else tall.dp
        // A one-wide piece at tall 92 gets a 92x92 dp canvas. A two-wide piece spans the full
        // width and is still 92 dp high.
        val canvas: Modifier = if (fixed == null) Modifier.fillMaxWidth() else Modifier.width(fixed)
        // The caller's modifier comes after the size, so it can narrow the canvas further but not
        // enlarge it.
        Canvas(canvas.height(h).then(modifier).clearAndSetSemantics {}) { drawRoomItem(item.id) }
    } else {
        Canvas(Modifier.fillMaxWidth().height(tall.dp).clipToBounds().clearAndSetSemantics {}) {
            // The art is laid out three times the canvas width at its own aspect, anchored
            // top-left; the clip keeps only the part that fits the slot.
            val artboard = RoomArt.viewBox(item.id)
            // With a 100 px canvas and a 30x20 artboard, the art is 300 px wide and 200 px high.
            val artWidth = size.width * 3f
            val artHeight = artboard.height * artWidth / artboard.width
            // Negative right and bottom insets grow the draw area. In the example they are 100-300
            // = -200 and 92-200 = -108, which gives a 300x200 area drawn from the top-left corner.
            inset(0f, 0f, size.width - artWidth, size.height - artHeight) {
                drawRoomItem(item.id)
            }
        }
    }
}
