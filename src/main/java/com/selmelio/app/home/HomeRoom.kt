/*
 * Draws the home screen's room backdrop: a pink gingham base with the room scenery on top, which
 * fades in and out as the room is shown or hidden. The scenery is a 1.5:1 frame that covers the
 * area. The wall and floor are painted first, then each item is placed on a world that is 600
 * units wide, from back to front. An item plays a landing motion only after the change tick has
 * moved past the tick latched at first composition, and only if that item is in the changed set.
 * The motion drives the item's graphics layer and is also published in semantics.
 */
package com.selmelio.app.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.shop.rememberLandingMotion
import com.selmelio.app.shop.roomLayerTransform
import com.selmelio.app.shop.RoomUi
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.RoomArt
import com.selmelio.core.art.drawRoomItem
import com.selmelio.core.art.drawRoomLayout
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.drawable

/**
 * Each item canvas is tagged with this prefix followed by the item id, so a single item can be
 * looked up by its id.
 */
const val HOME_ROOM_ITEM_TAG = "home_room_item_"

/**
 * The room drawn behind the buddy as a backdrop over a gingham base. The room
 * fades in and out with [RoomUi.showsOnHome]; with animations off the fade is
 * shorter.
 */
@Composable
fun HomeRoomBackdrop(room: RoomUi, cell: Dp, modifier: Modifier = Modifier) {
    val off = rememberAnimationsOff()
    // Tick baseline latched at first composition: only changes after it play a landing.
    val baseTick = remember { room.homeChangeTick }
    Box(
        // Clip to the backdrop's own bounds: the room in [Scenery] is laid out
        // larger than this area.
        modifier.clipToBounds().semantics { invisibleToUser() },
        contentAlignment = Alignment.TopStart,
    ) {
        // This is drawn before the AnimatedVisibility, so it stays under the room and remains
        // visible while the room is hidden or fading.
        Gingham(Modifier, Color(0xFFFFD9E6), Color(0xFFFF5FA2).copy(alpha = 0.22F), cell)
        // Enter and exit use the same duration: 200 ms with animations off, 350 ms otherwise.
        AnimatedVisibility(
            visible = room.showsOnHome,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(if (off) 200 else 350)),
            exit = fadeOut(tween(if (off) 200 else 350)),
        ) {
            // baseTick is remembered outside the AnimatedVisibility, so hiding the room and
            // showing it again does not reset the baseline.
            Scenery(room, baseTick)
        }
    }
}

/**
 * Lays the room out in a 1.5:1 frame that covers the area with a 4% bleed,
 * centred, then draws the floor and wall with the items on top.
 */
@Composable
private fun Scenery(room: RoomUi, baseTick: Int) {
    val density = LocalDensity.current
    Box(
        Modifier.fillMaxSize().layout { measurable, constraints ->
            val w = maxOf(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat() * 1.5F) * 1.04F
            val placed = measurable.measure(
                Constraints.fixed(w.toInt(), (w / 1.5F).toInt()),
            )
            // The node reports the incoming maximum size, so the oversized child does not enlarge
            // the backdrop.
            layout(constraints.maxWidth, constraints.maxHeight) {
                // The offsets come out negative when the frame is larger than the area. For
                // example, (1080 − 2995) / 2 = −957 with integer division. The overflow is cut off
                // by the parent's clipToBounds.
                placed.place(
                    (constraints.maxWidth - placed.width) / 2,
                    (constraints.maxHeight - placed.height) / 2,
                )
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        val layout = room.layout
        Box(Modifier.fillMaxSize()) {
            // Floor and wall only; the items are drawn separately by [BoxItems].
            Canvas(Modifier.fillMaxSize()) {
                // A copy is built with the same wall and floor but no items, so items are never
                // painted twice.
                drawRoomLayout(RoomLayout(layout.wall, layout.floor, emptyList()))
            }
            BoxItems(room, baseTick)
        }
    }
}

@Composable
private fun BoxItems(room: RoomUi, baseTick: Int) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Pixels per world unit: the world is 600 units wide.
        val uScale = with(density) { maxWidth.toPx() } / 600F
        val items = room.layout.drawable.items
            // Back rows first (by y, then x) so front items paint over them.
            .sortedWith(compareBy({ it.y }, { it.x }))
        for (placed in items) {
            // Keying by id keeps each item's remembered landing motion attached to that item when
            // the sorted order shifts.
            key(placed.id) {
                val vb = RoomArt.viewBox(placed.id)
                // The current tick is passed along with the condition. Items not in homeChanged,
                // or any item before the tick first advances, get a false condition.
                val landing = rememberLandingMotion(
                    room.homeChangeTick > baseTick && room.homeChanged.contains(placed.id),
                    room.homeChangeTick,
                )
                Canvas(
                    Modifier
                        .offset {
                            // Item positions are grid cells of 100 world units.
                            IntOffset(
                                (placed.x * 100 * uScale).toInt(),
                                (placed.y * 100 * uScale).toInt(),
                            )
                        }
                        // Natural art size scaled to the world scale.
                        .size(
                            with(LocalDensity.current) { (vb.width * uScale).toDp() },
                            with(LocalDensity.current) { (vb.height * uScale).toDp() },
                        )
                        .graphicsLayer {
                            // The animated values are read inside the layer block, so their
                            // changes update the layer without recomposing the item.
                            rotationZ = landing.rotation.value
                            scaleX = landing.scale.value
                            scaleY = landing.scale.value
                            alpha = landing.alpha.value
                        }
                        .testTag("$HOME_ROOM_ITEM_TAG${placed.id}")
                        .semantics {
                            invisibleToUser()
                            // The current landing transform is exposed in the semantics tree, next
                            // to the item's test tag.
                            roomLayerTransform = landing.transform()
                        },
                ) {
                    drawRoomItem(placed.id)
                }
            }
        }
    }
}
