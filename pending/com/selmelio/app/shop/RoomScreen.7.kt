/*
 * Composes the room screen's text parts from a RoomUi snapshot: one label that sums up wall, floor
 * and placed items, and a status area that shows a locked panel, a note banner or a bare-room
 * hint. Note dismissal goes back through the store's dismissNote.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.design.InkText

/**
 * Shared text colour for the status texts.
 */
private val ink = Color(0xFF2B1236)

/**
 * Builds the room's label text from its wall, floor and placed items, noting when the room is locked.
 */
@Composable private fun roomLabel(ui: RoomUi): String {
    val layout = ui.layout
    val wall = spoken(layout.wall)
    val floor = roomString(RoomNames.name(layout.floor))
    val items = layout.items.map { roomString(RoomNames.name(it.id)) }
    // With no items the plain label is used. Otherwise the plural form is chosen by item count,
    // and that count is also passed as a format argument, so two items give 2 and "a, b".
    val core =
        if (items.isEmpty()) stringResource(R.string.room_label_empty, wall, floor)
        else pluralStringResource(
            R.plurals.room_label_things,
            items.size,
            wall,
            floor,
            items.size,
            items.joinToString(", "),
        )
    // The locked suffix is appended, so it always ends the label.
    return if (ui.isLocked) core + stringResource(R.string.room_label_locked) else core
}

/** Locked panel, note banner or empty-room hint. */
@Composable private fun Status(ui: RoomUi, store: RoomStore) {
    val note = ui.note
    // Branches are checked in order: a locked room never gets the bare hint, and a note shows
    // alone only when unlocked.
    when {
        ui.isLocked -> {
            val lockedDescription = stringResource(R.string.room_locked_a11y)
            Column(
                Modifier.fillMaxWidth()
                    .rotate(-0.6f)
                    .sticker(Color(0xFFD9CDD3), 10.dp, 3.dp)
                    .padding(14.dp)
                    .clearAndSetSemantics {
                        contentDescription = lockedDescription
                    }
            ) {
                InkText(
                    stringResource(R.string.room_locked),
                    style = SelmelioType.hand(22f).copy(color = ink.copy(alpha = 0.7f)),
                )
                InkText(
                    stringResource(R.string.room_locked_sub),
                    style = SelmelioType.hand(19f).copy(color = ink),
                )
            }
            // A locked room still shows any pending note below the panel.
            note?.let { NoteBanner(it, store::dismissNote) }
        }
        note != null ->
            NoteBanner(note, store::dismissNote)
        // Reached only when unlocked with no note.
        ui.layout.items.isEmpty() ->
            InkText(
                stringResource(R.string.room_bare),
                style = SelmelioType.hand(20f).copy(color = ink),
            )
    }
}
