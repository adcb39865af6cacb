/*
 * Renders one turn entry as a tilted sticker tile that shows a lock badge, a doodle drawing, a
 * dare stamp or the entry's word. The lock, format and ownership flags computed first drive the
 * background colour, the spoken description, the label and the body together. The spoken
 * description and the drawn body test their cases in the same order, so the two always agree.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.TurnEntry
import com.selmelio.core.model.TurnFormat

/**
 * One turn entry as a sticker — a word tile, a stamped dare line, or a doodle — tilted
 * per side and coloured by whose entry it is. When locked (or a doodle with no drawing yet)
 * the tile shows a lock badge instead of the content.
 */
@Composable
fun TurnEntryTile(
    name: String?,
    entry: TurnEntry,
    format: TurnFormat?,
    mine: Boolean,
    modifier: Modifier = Modifier,
    doodleSize: Dp = 168.dp,
    /** Test hook: a Compose test-tag applied to the tile. */
    tag: String? = null
) {
    // A null name falls back to an empty string so the formatted strings and the partner label
    // never receive null.
    val who = name ?: ""
    val isDoodle = format == TurnFormat.DOODLE
    // A doodle with no drawing counts as locked, which keeps the doodle branch below from ever
    // seeing a null drawing.
    val isLocked = entry.isLocked || (isDoodle && entry.doodle == null)
    // Lock takes priority over ownership: a locked entry gets the neutral colour whichever side it
    // belongs to.
    val bg = when {
        isLocked -> 0xFFD9CDD3L  // neutral while locked
        mine -> 0xFFFFD9E6L
        else -> 0xFFC8D2FFL
    }
    // Order is locked, doodle, dare, then word for either side, matching the body's when so the
    // description names what is drawn.
    val a11yContent = when {
        isLocked -> stringResource(R.string.turn_locked_a11y, who)
        isDoodle -> stringResource(if (mine) R.string.turn_your_doodle else R.string.turn_their_doodle)
        format == TurnFormat.DARE -> {
            if (mine) stringResource(R.string.turn_you_did) else stringResource(R.string.turn_they_did, who)
        }
        mine -> stringResource(R.string.turn_you_word, entry.word ?: "")
        else -> stringResource(R.string.turn_their_word, who, entry.word ?: "")
    }
    // Your own tile shows the resource label, while the partner's tile shows their name.
    val label = if (mine) stringResource(R.string.turn_you) else who
    // Doodle tiles cap their width: the drawing plus the 12.dp padding on each side.
    val sized = if (isDoodle) modifier.widthIn(max = doodleSize + 24.dp) else modifier
    val tagged = tag?.let { sized.testTag(it) } ?: sized
    Column(
        modifier = tagged
            .graphicsLayer { rotationZ = if (mine) -2f else 2f }
            .sticker(bg.toColor(), 18.dp, 3.dp)
            .padding(12.dp)
            // The sticker is one unit in the traversal tree: always labeled, merged.
            .clearAndSetSemantics { contentDescription = a11yContent },
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        val labelStyle = SelmelioType.body(12f, FontWeight.Black)
        // The label colour keeps the style's hue but is set to 65% opacity.
        InkText(label, labelStyle.copy(color = labelStyle.color.copy(alpha = 0.65f)))
        when {
            // A locked doodle keeps a square placeholder up to doodleSize wide, so the tile has
            // the same footprint before the drawing arrives; the badge is 44.dp here versus 36.dp
            // for words and dares.
            isLocked -> Box(
                modifier = if (isDoodle)
                    Modifier.widthIn(max = doodleSize).fillMaxWidth().aspectRatio(1f)
                        .align(Alignment.CenterHorizontally)
                else Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) { TurnLockBadge(if (isDoodle) 44.dp else 36.dp) }
            // entry.doodle is non-null here because isLocked already took the null-drawing case.
            isDoodle -> DoodleDrawing(
                doodle = entry.doodle!!,
                modifier = Modifier
                    .widthIn(max = doodleSize)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            )
            // Dare entries show a fixed stamp instead of entry.word.
            format == TurnFormat.DARE -> InkText(
                stringResource(R.string.turn_did_it_stamp),
                SelmelioType.shout(22f)
            )
            else -> InkText(entry.word ?: "", SelmelioType.shout(26f))
        }
    }
}
