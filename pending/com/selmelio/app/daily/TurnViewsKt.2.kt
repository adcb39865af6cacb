/*
 * Renders the daily turn card in Compose. TurnCardView works out loading, failure and status from
 * a TurnUi snapshot, picks the card fill, and holds the local doodle pad, the pad's visibility and
 * the typed word. TurnBody branches on TurnStatus to lay out chat bubbles with a compose bar, or
 * answer panels, and sends every action back through TurnCardActions. TurnDoodleChat and
 * TurnBubble map a placed turn onto GameChatBubble. The local pad is cleared when the day changes,
 * when the user's own turn appears, or after a doodle is accepted.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.sticker
import com.selmelio.core.TurnNotice
import com.selmelio.core.TurnUi
import com.selmelio.core.model.TurnDay
import com.selmelio.core.rules.DoodlePad
@Composable
fun TurnBody(
    day: TurnDay,
    status: TurnStatus,
    partner: String,
    ui: TurnUi,
    actions: TurnCardActions,
    word: String,
    onWordChange: (String) -> Unit,
    pad: DoodlePad,
    onDrawPad: () -> Unit,
    announce: (String) -> Unit,
    padPresented: Boolean,
) {
    val format = day.turnFormat
    when (status) {
        TurnStatus.OPEN -> {
            // OPEN has three cases. If the user's own turn is placed, it is shown read-only with
            // no compose bar. If only the partner's is placed, the user can doodle back. If
            // neither is placed, an empty bubble offers Send.
            if (day.mine != null) {
                TurnDoodleChat(
                    placed = day.mine,
                    padLabel = word,
                    partner = partner,
                    compose = null,
                )
            } else if (day.theirs != null) {
                TurnDoodleChat(
                    placed = day.theirs,
                    padLabel = word,
                    partner = partner,
                    compose = chatCompose(
                        pad = pad,
                        onDrawPad = onDrawPad,
                        busy = ui.busy,
                        sent = false,
                        sendLabel = "Doodle back",
                        canSend = canSendPad(pad, false),
                        onSendPad = { actions.onGiveDoodle(pad.doodle, padPresented) },
                        word = word,
                        onWordChange = onWordChange,
                        onSendWord = { actions.onTakeWord(word) { if (it) onWordChange("") } },
                    ),
                )
            } else {
                TurnDoodleChat(
                    placed = null,
                    padLabel = word,
                    partner = partner,
                    compose = chatCompose(
                        pad = pad,
                        onDrawPad = onDrawPad,
                        busy = ui.busy,
                        sent = false,
                        sendLabel = "Send",
                        canSend = canSendPad(pad, false),
                        onSendPad = { actions.onGiveDoodle(pad.doodle, padPresented) },
                        word = word,
                        onWordChange = onWordChange,
                        onSendWord = { actions.onTakeWord(word) { if (it) onWordChange("") } },
                    ),
                )
            }
        }
        TurnStatus.THEIR_TURN -> {
            val their = day.theirs
            // In GUESS format the reply is a typed name, not a doodle. onSendPad is null and
            // sending is allowed once the trimmed word is non-empty. For example, "  " is blocked
            // and " cat " passes.
            if (format == TurnFormat.GUESS) {
                TurnDoodleChat(
                    placed = their,
                    padLabel = word,
                    partner = partner,
                    compose = chatCompose(
                        pad = pad,
                        onDrawPad = onDrawPad,
                        busy = ui.busy,
                        sent = false,
                        sendLabel = "Name it",
                        canSend = word.trim().isNotEmpty(),
                        onSendPad = null,
                        word = word,
                        onWordChange = onWordChange,
                        onSendWord = { actions.onTakeWord(word) { if (it) onWordChange("") } },
                    ),
                )
            } else {
                TurnDoodleChat(
                    placed = their,
                    padLabel = word,
                    partner = partner,
                    compose = chatCompose(
                        pad = pad,
                        onDrawPad = onDrawPad,
                        busy = ui.busy,
                        sent = false,
                        sendLabel = "Doodle back",
                        canSend = canSendPad(pad, false),
                        onSendPad = { actions.onGiveDoodle(pad.doodle, padPresented) },
                        word = word,
                        onWordChange = onWordChange,
                        onSendWord = { actions.onTakeWord(word) { if (it) onWordChange("") } },
                    ),
                )
                // Outside GUESS, answer panels from soloPair appear under the bubble whenever the
                // partner's turn exists, even if the user's own is still null.
                if (their != null) {
                    soloPair(day.mine, their).forEach { panel ->
                        ChatLinePanel(panel.first, panel.second)
                    }
                }
            }
        }
        TurnStatus.WAITING -> {
            // A turn counts as passed if the day is banked or if the current notice text equals
            // the Notdrawn title.
            val passed = day.banked || ui.notice == TurnNotice.Notdrawn.title
            val turnCopy = turnCopy(status, partner, day, passed)
            // The side from turnCopy is used only when it is not flagged isRemoved; otherwise null
            // is passed.
            val copyText = handLine(
                replaceFirstParam(
                    turnCopy.first,
                    "You",
                    listOfNotNull(turnCopy.second).firstOrNull { !it.isRemoved },
                )
            )
            // The spinner, the indicator and the text are merged into one node whose description
            // is the caption.
            Row(
                modifier = Modifier.clearAndSetSemantics { contentDescription = copyText },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InkSpinner(50.dp)
                // A passed turn shows a torn edge and dimmed text. A pending one shows bouncing
                // dots in the normal text colour.
                if (passed) {
                    TornEdge(modifier = Modifier)
                } else {
                    BouncingDots(modifier = Modifier)
                }
                InkText(
                    handLine(copyText),
                    color = if (passed) textSecondary else textColor,
                    textStyle = SelmelioType.hand(22f),
                    modifier = Modifier.weight(1f),
                )
            }
            if (day.mine != null) {
                ChatLinePanel("You", day.mine)
            }
        }
        TurnStatus.REVEALED -> {
            val mine = day.mine
            val theirs = day.theirs
            // Panels appear only when both turns are present. Otherwise REVEALED renders nothing.
            if (mine != null && theirs != null) {
                soloPair(mine, theirs).forEach { panel ->
                    ChatLinePanel(panel.first, panel.second)
                }
            }
        }
    }
}

@Composable
private fun TurnDoodleChat(
    placed: PlacedTurn?,
    padLabel: String?,
    partner: String,
    compose: ChatCompose?,
) {
    // The time falls back to "now" when there is no placed turn or it has no label. The typed word
    // becomes a caption only under an empty bubble.
    TurnBubble(
        side = if (placed?.isMine == true) ChatSide.THEM else ChatSide.PARTNER,
        value = when (val content = placed?.content) {
            is Doodle -> BubbleContent.ArtFx(content)
            is Word -> BubbleContent.Word(content.word)
            else -> BubbleContent.Art(null)
        },
        time = placed?.timeLabel ?: "now",
        tag = if (placed == null) padLabel else null,
        from = if (placed?.isMine == true) "You" else partner,
        compose = compose,
    )
}

@Composable
private fun TurnTextChat(
    sent: Boolean,
    value: String?,
    timeLabel: String?,
    from: String,
    compose: ChatCompose?,
) {
    // Before the word is sent, the bubble shows a dots placeholder instead of the word.
    TurnBubble(
        side = if (sent) ChatSide.THEM else ChatSide.PARTNER,
        value = if (sent) BubbleContent.Word(value) else BubbleContent.Dots,
        time = timeLabel ?: "now",
        tag = null,
        from = from,
        compose = compose,
    )
}

@Composable
private fun TurnBubble(
    side: ChatSide,
    value: BubbleContent,
    time: String,
    tag: String?,
    from: String,
    compose: ChatCompose?,
) {
    // A tag becomes a caption prefixed with "◦ ". A null tag leaves the bubble without a caption.
    GameChatBubble(
        side = side,
        content = value,
        time = time,
        partner = CP,
        caption = tag?.let { "◦ $it" },
        from = from,
        modifier = Modifier,
        compose = compose,
    )
}

@Composable
private fun soloPair(mine: PlacedTurn?, theirs: PlacedTurn): List<Pair<String, String?>> {
    val partnerWord = theirs.content as? Word
    val myWord = mine?.content as? Word
    // When the partner's turn holds a Word, its text and guess fill the rows. The other turn's
    // content is ignored in this branch.
    return if (partnerWord != null) {
        // An empty guess is treated like a missing one. For example, guess "" shows "—" and guess
        // "cat" shows cat in quotes with a tick.
        val myGuess = partnerWord.guess?.takeIf { it.isNotEmpty() }
        listOf(
            "You" to partnerWord.word,
            "Guess" to if (myGuess == null) "—" else "‘$myGuess ✓'",
        )
    } else {
        // If the partner's turn is not a Word, the rows come from the user's own Word. Both values
        // become null when that is not a Word either.
        listOf("You" to myWord?.guess, "Word" to myWord?.word)
    }
}

/**
 * Returns a caption template together with the side it speaks about. Some templates already have
 * the partner's name substituted; the rest keep {0} for the caller to fill.
 */
@Composable
private fun turnCopy(status: TurnStatus, partner: String, day: TurnDay, passed: Boolean): Pair<String, TurnSide?> = when (status) {
    TurnStatus.OPEN -> if (day.turnFormat == TurnFormat.DOODLE) {
        "{0} are turning doodles into words --seriously--" to TurnSide.YOU
    } else {
        "{0} are putting their thinking caps on" to TurnSide.YOU
    }
    TurnStatus.THEIR_TURN -> if (day.turnFormat == TurnFormat.DOODLE) {
        "Waiting for {0} to doodle back" to TurnSide.YOU
    } else {
        replaceFirstParam("{0} is sketching a word", partner) to TurnSide.PARTNER
    }
    // A passed turn takes priority over the format, so the skip message shows for doodle and word
    // days alike.
    TurnStatus.WAITING -> when {
        passed -> {
            "{0} skipped the turn! Boo! The next word is coming soon" to TurnSide.YOU
        }
        day.turnFormat == TurnFormat.DOODLE -> replaceFirstParam("Waiting for {0} to guess your doodle", partner) to TurnSide.YOU
        else -> replaceFirstParam("Waiting for {0} to guess your word", partner) to TurnSide.YOU
    }
    // On reveal, the side depends on the format: PARTNER for DOODLE days and YOU otherwise.
    TurnStatus.REVEALED -> "The answer is in --{0}--" to if (day.turnFormat == TurnFormat.DOODLE) TurnSide.PARTNER else TurnSide.YOU
}
