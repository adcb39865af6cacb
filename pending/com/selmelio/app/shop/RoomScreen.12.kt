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
