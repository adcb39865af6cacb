/*
 * Draws the body of the letters sheet, choosing one of four states in a fixed order: loading,
 * unreachable, empty desk or the conversation list. LettersSheetBody checks the states one after
 * another and returns early from each, so exactly one renders. The list case hands its LazyColumn
 * scope to lettersSheetBodyContent, a plain function that gets every value it needs as a
 * parameter. In both the empty and list states, the write button calls tick with the host view
 * before onWrite.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Letter

/* ================================ the sheet ================================ */

/**
 * The letters sheet body: a loading spinner, the "couldn't reach" line with a retry
 * ([onReload]), the empty desk, or the conversation list.
 */
@Composable
fun LettersSheetBody(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    name: String,
    onReload: () -> Unit,
    onRead: (Letter, received: Boolean) -> Unit,
    onWrite: () -> Unit,
    /**
     * The practice desk: the empty desk shows the practice line and no write button,
     * and the list leaves out its write button.
     */
    practice: Boolean = false,
) {
    // Read once in composable scope and passed down to the list, where a new letter gets its own
    // state line when animations are off.
    val animationsOff = rememberAnimationsOff()
    // The host view is captured here because lettersSheetBodyContent is not itself composable and
    // cannot read composition locals; both write buttons pass it to tick.
    val view = LocalView.current

    // Still fetching this tab's first page: an ink spinner.
    if (!ui.loaded && !ui.unreachable) {
        // Resolved outside the semantics block because stringResource is composable and the
        // semantics lambda is not.
        val loadingDesc = stringResource(R.string.loading)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Ink spinner, described to screen readers as loading.
            InkSpinner(
                28.dp,
                modifier = Modifier.semantics { contentDescription = loadingDesc },
            )
        }
        // Returning keeps the failure, empty and list states from drawing under the spinner.
        return
    }

    // The request failed: the line + the try-again button -- a failed fetch is never
    // confused with an honest empty box.
    if (!ui.loaded) {
        // Only reached when loaded is false and unreachable is true, since the check above already
        // returned for every other not-loaded case.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                stringResource(R.string.letters_unreachable),
                SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
            )
            // onReload is the only way out of this state from inside the sheet; the composable
            // only hands the tap upward.
            SoftButton(label = stringResource(R.string.letters_try_again), onClick = onReload)
        }
        return
    }

    // The empty desk: the sealed chip, an envelope, the hand line and, outside the
    // practice desk, the write button.
    if (lists.isEmpty) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 36.dp, end = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The sealed chip shows on the empty desk as well, so a sealed letter's opening day is
            // visible before any letter is in the list.
            SealedChip(ui.sealedOpensOn, name)
            // tilted -4deg, like it was dropped on the desk
            LetterEnvelope(
                Color(0xFFFFFBEA),
                Modifier
                    .size(width = 120.dp, height = 80.dp)
                    .rotate(-4f),
                edge = 3.dp,
            )
            // On the practice desk the hand line ends the column, because the spacer and write
            // button below are skipped.
            Spacer(Modifier.size(14.dp))
            InkText(
                stringResource(
                    if (practice) R.string.practice_for_your_person else R.string.letters_write_empty,
                ),
                SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
            )
            if (!practice) {
                Spacer(Modifier.size(14.dp))
                WriteButton { tick(view); onWrite() }
            }
        }
        return
    }

    // The conversation: every letter in one scroll.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The LazyColumn's own scope goes in as the last argument, and lettersSheetBodyContent
        // adds its items to it.
        lettersSheetBodyContent(
            lists, ui, name, practice, view, onWrite, onRead, isNew, meId, animationsOff, this,
        )
    }
}

/**
 * The conversation list's content: the sealed chip, one card per letter and, outside the
 * practice desk, the write button.
 */
private fun lettersSheetBodyContent(
    lists: LetterLists,
    ui: LetterUi,
    name: String,
    practice: Boolean,
    view: android.view.View,
    onWrite: () -> Unit,
    onRead: (Letter, Boolean) -> Unit,
    isNew: (Letter) -> Boolean,
    meId: String,
    animationsOff: Boolean,
    scope: LazyListScope,
) = with(scope) {
        // The chip is the first lazy item, so it scrolls away with the letters rather than staying
        // pinned.
        item { SealedChip(ui.sealedOpensOn, name) }
        // Keys are letter ids so a card keeps its place when the thread changes; LazyColumn throws
        // if two letters share an id.
        items(lists.thread, key = { it.id }) { l ->
            val mine = l.authorId == meId
            // The click reports received as the opposite of mine, so a letter whose author is meId
            // is opened as sent, not received.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(PaperColor)
                    .border(1.dp, InkRule, RoundedCornerShape(18.dp))
                    .clickable { onRead(l, !mine) }
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The state line and a small envelope cue.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InkText(
                        when {
                            mine -> stringResource(R.string.letters_state_sent)
                            isNew(l) && animationsOff -> stringResource(R.string.letters_state_came_new)
                            isNew(l) -> stringResource(R.string.letters_state_came)
                            l.isOpened -> stringResource(R.string.letters_state_opened)
                            else -> stringResource(R.string.letters_state_opened_on, isoDayLabel(l.opensOn))
                        },
                        SelmelioType.hand(16f),
                        InkMuted,
                    )
                    Spacer(Modifier.width(6.dp))
                    LetterEnvelope(
                        when {
                            // The cue colour ignores authorship: new wins over opened, and a
                            // sealed letter that is not new gets the strong rule colour.
                            isNew(l) -> InkRed
                            l.isOpened -> InkMuted
                            else -> InkRuleStrong
                        },
                        Modifier.size(18.dp, 13.dp),
                        lift = 0f,
                        opened = l.isOpened,
                        edge = 1.25.dp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Opened letters show their body, tilted by rotSeed.mod(10) minus 5, which is
                // always -5 to 4 degrees: seed 23 gives 3 - 5 = -2, and seed -13 gives 7 - 5 = 2,
                // since mod never goes negative.
                if (l.isOpened) {
                    // Opened: the letter's body.
                    InkText(
                        l.body,
                        decorationForLetter(l, meId).paper.toArgb(),
                        (l.rotSeed.mod(10) - 5).toFloat(),
                    )
                } else {
                    // Sealed: a wax mark in place of the body.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A faded mark, tilted -7 degrees, stands in for the body, so the card
                        // takes up space before the letter opens.
                        InkText("■", SelmelioType.hand(20f), InkRuleStrong.copy(alpha = 0.38f), rotationDegrees = -7f)
                    }
                }
            }
        }
        // The write button, withheld on the practice desk.
        if (!practice) item { WriteButton { tick(view); onWrite() } }
}
