/*
 * Emits the rows of a letters sheet into a lazy list: a write item that is always present, then up
 * to three sections whose header and rows appear only when their list is non-empty. Every row
 * click calls tick on the view before the caller's callback. Each click lambda is remembered, so a
 * row keeps the same lambda until one of its keys changes.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.Letter

// Lazy list content of the letters sheet: the sealed chip with the write button,
// then the waiting, mine and opened sections, each under its own header.
private fun LazyListScope.lettersSheetItems(
    lists: LetterLists,
    ui: LetterUi,
    lang: String,
    hasWrittenToday: Boolean,
    view: View,
    onWrite: () -> Unit,
    onOpen: (Letter, Boolean) -> Unit,
    isMarked: (Letter) -> Boolean,
    myId: String,
    showMarks: Boolean,
) {
    item(key = "write") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SealedChip(ui.sealedOpensOn, lang)
            // Once hasWrittenToday is true, only the sealed chip is left in this item.
            if (!hasWrittenToday) {
                WriteButton(
                    remember(view, onWrite) {
                        {
                            tick(view)
                            onWrite()
                        }
                    }
                )
            }
        }
    }

    if (lists.waiting.isNotEmpty()) {
        item(key = "h-waiting") { WaitingHeader() }
        // The w-, m- and o- prefixes keep keys unique across sections, so a letter id that appears
        // in two lists does not give duplicate lazy-list keys.
        items(
            count = lists.waiting.size,
            key = { i -> "w-" + lists.waiting[i].id },
        ) { i ->
            WaitingRow(lists.waiting[i], lang)
        }
    }

    if (lists.mine.isNotEmpty()) {
        item(key = "h-mine") { MineHeader() }
        items(
            count = lists.mine.size,
            key = { i -> "m-" + lists.mine[i].id },
        ) { i ->
            val letter = lists.mine[i]
            // Rows in this section always open with the mark flag false.
            MineRow(
                letter,
                lang,
                remember(view, onOpen, letter) {
                    {
                        tick(view)
                        onOpen(letter, false)
                    }
                },
            )
        }
    }

    if (lists.opened.isNotEmpty()) {
        item(key = "h-opened") { OpenedHeader() }
        items(
            count = lists.opened.size,
            key = { i -> "o-" + lists.opened[i].id },
        ) { i ->
            val letter = lists.opened[i]
            val marked = isMarked(letter)
            // fromMe is true only when the sender id equals myId exactly.
            val fromMe = letter.fromId == myId
            OpenedRow(
                letter,
                lang,
                fromMe,
                marked,
                showMarks,
                remember(view, onOpen, letter, marked) {
                    {
                        tick(view)
                        onOpen(letter, marked)
                    }
                },
            )
        }
    }
}
