/*
 * Renders one letter as a tilted sheet of paper whose look depends on whether the current user
 * wrote it and whether it is locked. Background, header line and signature are worked out first,
 * then stacked in a padded column around either the body or a locked notice. Photo and voice
 * playback are handed to NotePhoto and MemoPlayer with the given MediaLoader and MemoPlayback.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.chat.MemoPlayer
import com.selmelio.app.chat.NotePhoto
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.design.InkText
import com.selmelio.app.design.WashiTape
import com.selmelio.core.model.Letter

// The letter paper view: it lays out the written-for line,
// the signature, the letter body with any photo or voice memo, and the washi tape.
@Composable
fun LetterPaper(
    letter: Letter,
    mine: Boolean,
    partner: String,
    myName: String,
    media: MediaLoader,
    memos: MemoPlayback,
    onOpenPhoto: (ByteArray) -> Unit,
) {
    // Locked is checked first, so a locked letter of one's own still gets the locked background.
    val bg = when {
        letter.isLocked -> Color(0xFFD9CDD3)
        mine -> Color(0xFFFFD9E6)
        else -> Color(0xFFFFFBEA)
    }
    // For one's own letter, the result of writtenOf and the partner's name are formatted into the
    // written-for string; otherwise the result is shown as is.
    val written = writtenOf(letter).let { w ->
        if (mine) stringResource(R.string.letters_written_for, w, partner) else w
    }
    val signature = stringResource(R.string.letters_signature, if (mine) myName else partner)

    Box(modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp), contentAlignment = Alignment.TopCenter) {
        // The paper tilts +0.6 degrees for own letters and -0.6 for the partner's; the tape
        // outside this Box keeps its own rotation.
        Box(modifier = Modifier.rotate(if (mine) 0.6f else -0.6f), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .sticker(bg, radius = 10.dp, shadow = 4.dp)
                    .padding(start = 20.dp, end = 20.dp, top = 28.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                InkText(
                    written,
                    style = SelmelioType.body(13f).let { it.copy(color = it.color.copy(alpha = 0.6f)) },
                )
                // A null content is treated like a locked letter, which keeps the non-null
                // assertion in the else branch from throwing.
                if (letter.isLocked || letter.content == null) {
                    InkText(
                        stringResource(R.string.letters_locked),
                        style = SelmelioType.hand(24f).let { it.copy(color = it.color.copy(alpha = 0.7f)) },
                    )
                } else {
                    val c = letter.content!!
                    // Blank text is skipped, so a photo-only or memo-only letter shows no empty
                    // text line.
                    if (c.text.isNotBlank()) {
                        SelectionContainer {
                            InkText(c.text, SelmelioType.hand(26f))
                        }
                    }
                    // Photo and memo are independent and optional; when both exist they appear in
                    // this order after the text.
                    c.photoKey?.let { NotePhoto(it, media, onOpenPhoto) }
                    c.voiceKey?.let { MemoPlayer(it, mine, partner, media, memos) }
                }
                // fillMaxWidth gives the end alignment room to push the signature to the right
                // edge.
                InkText(
                    signature,
                    style = SelmelioType.hand(24f).copy(textAlign = TextAlign.End),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The -10dp offset lifts the tape over the paper's top edge, where the 28dp top padding
        // keeps it clear of the header.
        if (mine) {
            WashiTape(
                84.dp, Modifier.offset(y = (-10).dp),
                color = Color(0xFFFF5FA2).copy(alpha = 0.7f), rotation = 3f,
            )
        } else {
            WashiTape(
                84.dp, Modifier.offset(y = (-10).dp),
                color = Color(0xFF2F4BFF).copy(alpha = 0.7f), rotation = -3f,
            )
        }
    }
}
