/*
 * The chat tab: the couple's delivered gestures and notes grouped into days, newest at the
 * bottom, this device's pending notes under them, and the composer last. The list is laid out
 * bottom-up, so reaching its top asks for older pages and coming back to the bottom asks for newer
 * ones. Photos open in the full-screen viewer, and memo playback stops when the screen leaves.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.PetPhase
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.distinctUntilChanged

/** Pink for my bubbles, mint for the partner's, as on the game stickers. */
private val MineFill = Color(0xFFFFD9E6)
private val TheirsFill = Color(0xFFC9F5DF)

/**
 * Shows [state] for [couple]. [displayName] is my own name, used where a line names me.
 */
@Composable
fun ChatScreen(
    state: ChatState,
    couple: CoupleState,
    onLoadEarlier: () -> Unit,
    onLoadNewer: () -> Unit,
    media: MediaLoader,
    memoPlayback: MemoPlayback,
    composer: ChatComposerModel,
    displayName: String,
) {
    val myId = couple.me.id
    val partner = couple.partner.name
    val zone = remember { ZoneId.systemDefault() }
    val today = LocalDate.now(zone)
    // Rows come newest first; bottomUp puts each day header after its groups for the reversed list.
    val rows = remember(state.history, myId, today) {
        ChatRows.bottomUp(ChatRows.rows(state.history, myId, zone, today))
    }
    var viewing by remember { mutableStateOf<ByteArray?>(null) }
    val listState = rememberLazyListState()
    // Newest at the bottom: the first rows land there, and a reader at the bottom follows what comes
    // in (the list otherwise keeps the row it showed first, e.g. the top item of an empty list).
    val pin = remember { BottomPin() }
    val newest = state.pending.lastOrNull()?.id ?: rows.firstOrNull()?.key
    LaunchedEffect(newest) {
        if (newest != null && (pin.newest == null || pin.follow)) listState.scrollToItem(0)
        pin.newest = newest
    }
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { if (!it) pin.follow = listState.firstVisibleItemIndex == 0 }
    }

    // Memo playback ends with the screen.
    DisposableEffect(memoPlayback) { MemoDisposable(memoPlayback) }

    // Reaching the top of the list (its last index, the list is reversed) asks for older pages;
    // returning to the bottom asks for newer ones.
    val earlier by rememberUpdatedState(onLoadEarlier)
    val newer by rememberUpdatedState(onLoadNewer)
    val canLoadMore by rememberUpdatedState(state.canLoadMore)
    LaunchedEffect(listState) {
        snapshotFlow {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= listState.layoutInfo.totalItemsCount - 2
        }.distinctUntilChanged().collect(LoadOlderCollector { if (canLoadMore) earlier() })
    }
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex == 0 }
            .distinctUntilChanged().collect(LoadOlderCollector { newer() })
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (rows.isEmpty() && state.pending.isEmpty() && !state.isLoading) {
                InkText(
                    text = if (state.error) stringResource(R.string.chat_older_failed)
                    else stringResource(R.string.chat_empty_hi, partner),
                    style = SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier.align(Alignment.Center).padding(24.dp)
                        .clickable(enabled = state.error) { earlier() },
                )
            }
            LazyColumn(
                state = listState,
                reverseLayout = true,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Pending notes sit under everything delivered, the newest at the very bottom.
                items(state.pending.asReversed(), key = { "pending-${it.id}" }) { note ->
                    PendingBubble(note)
                }
                items(rows, key = { it.key }) { row ->
                    when (row) {
                        is ChatRow.Day -> DayHeader(row.label, row.start)
                        is ChatRow.Group -> GroupRow(
                            row.group, myId, partner, displayName, state, media, memoPlayback,
                        ) { viewing = it }
                    }
                }
                // The top of the conversation: loading, a failed page, or its beginning.
                item(key = "older") {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        when {
                            state.isLoading -> ComposableSingletonsChatScreenKt.`lambda-1095009329`()
                            state.error && rows.isNotEmpty() -> InkText(
                                stringResource(R.string.chat_older_failed),
                                SelmelioType.hand(20f),
                                Modifier.clickable { earlier() },
                            )
                            !state.canLoadMore && rows.isNotEmpty() ->
                                InkText(stringResource(R.string.chat_beginning), SelmelioType.hand(20f))
                        }
                    }
                }
            }
        }
        ChatComposer(
            model = composer,
            enabled = couple.myPet.phase == PetPhase.HATCHED,
            partner = partner,
            petName = couple.myPet.design.name,
        )
    }
    viewing?.let { bytes -> PhotoViewer(bytes) { viewing = null } }
}

/** Today, yesterday, or the date (with the year only when it isn't this year). */
@Composable
private fun DayHeader(label: DayLabel, start: LocalDate) {
    val text = when (label) {
        DayLabel.Today -> stringResource(R.string.chat_today)
        DayLabel.Yesterday -> stringResource(R.string.chat_yesterday)
        is DayLabel.Date -> start.format(DateTimeFormatter.ofPattern(if (label.sameYear) "MMM d" else "MMM d, yyyy"))
    }
    InkText(
        text,
        SelmelioType.body(12f).copy(textAlign = TextAlign.Center, color = Color(0xFF2B1236).copy(alpha = .6f)),
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

/** One group: a note bubble, a centred moment, or a run of gestures with their glow. */
@Composable
private fun GroupRow(
    group: ChatGroup,
    myId: String,
    partner: String,
    me: String,
    state: ChatState,
    media: MediaLoader,
    playback: MemoPlayback,
    onOpenPhoto: (ByteArray) -> Unit,
) {
    val event = group.first.event
    val centered = ChatRows.isCentered(group)
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = when {
            centered -> Alignment.Center
            group.isMine -> Alignment.CenterEnd
            else -> Alignment.CenterStart
        },
    ) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .sticker(if (centered) Color.White else if (group.isMine) MineFill else TheirsFill, 18.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            when {
                group.isNote -> NoteContent(event, group.isMine, partner, state, media, playback, onOpenPhoto)
                centered -> InkText(momentLine(event, myId, partner, me), SelmelioType.hand(20f))
                else -> {
                    val shouts = group.kinds.map { (kind, n) -> shoutLine(kind) + if (n > 1) " ×$n" else "" }
                    InkText(shouts.joinToString("  "), SelmelioType.shout(18f))
                }
            }
            val glow = group.glow.toInt()
            if (glow > 0) InkText(stringResource(R.string.chat_glow, glow), SelmelioType.body(12f))
        }
    }
}

/** A delivered note: its text (or the locked line), photo and memo. */
@Composable
private fun NoteContent(
    event: GestureEvent,
    mine: Boolean,
    partner: String,
    state: ChatState,
    media: MediaLoader,
    playback: MemoPlayback,
    onOpenPhoto: (ByteArray) -> Unit,
) {
    when {
        event.text != null -> InkText(event.text!!, SelmelioType.hand(22f))
        event.isTextLocked -> InkText(stringResource(R.string.chat_note_locked), SelmelioType.hand(20f))
    }
    event.photoKey?.let { key ->
        // A photo sent from this device is shown from its kept bytes.
        val local = state.localPhotos[key]
        if (local != null) LocalPhoto(local, onOpenPhoto) else NotePhoto(key, media, onOpenPhoto)
    }
    event.voiceKey?.let { key -> MemoPlayer(key, mine, partner, media, playback) }
}

/** Bytes this device already holds, decoded like a downloaded photo. */
@Composable
private fun LocalPhoto(bytes: ByteArray, onOpen: (ByteArray) -> Unit) {
    val thumb = remember(bytes) { decodeThumb(bytes, 800) } ?: return
    androidx.compose.foundation.Image(
        bitmap = thumb,
        contentDescription = stringResource(R.string.chat_a11y_open_photo),
        modifier = Modifier.widthIn(max = 280.dp).clickable { onOpen(bytes) },
    )
}

/** My note still in the outbox, marked sending or waiting. */
@Composable
private fun PendingBubble(note: PendingNote) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.widthIn(max = 300.dp).sticker(MineFill.copy(alpha = .7f), 18.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            note.text?.let { InkText(it, SelmelioType.hand(22f)) }
            note.photo?.let { LocalPhoto(it) {} }
            InkText(
                stringResource(if (note.waiting) R.string.chat_waiting else R.string.chat_sending),
                SelmelioType.body(12f),
            )
        }
    }
}

/** The shout for a gesture kind. */
@Composable
private fun shoutLine(kind: GestureKind): String = stringResource(
    when (kind) {
        GestureKind.POKE -> R.string.chat_shout_poke
        GestureKind.SMOOCH -> R.string.chat_shout_smooch
        GestureKind.FLOWERS -> R.string.chat_shout_flowers
        GestureKind.PAT -> R.string.chat_shout_pat
        GestureKind.SQUEEZE -> R.string.chat_shout_squeeze
        GestureKind.MORNING -> R.string.chat_shout_morning
        GestureKind.NOTE -> R.string.chat_shout_note
        GestureKind.BALLOON -> R.string.chat_shout_balloon
        GestureKind.WAVE -> R.string.chat_shout_wave
        GestureKind.NIGHT -> R.string.chat_shout_night
        GestureKind.HIGHFIVE -> R.string.chat_shout_highfive
    },
)

/** The line for a centred moment (hug, vibe, question, thumb kiss, game, letter, noticed). */
@Composable
private fun momentLine(event: GestureEvent, myId: String, partner: String, me: String): String = when {
    event.isHug -> stringResource(R.string.chat_hug_title)
    event.isVibe -> if (event.fromId == myId) stringResource(R.string.chat_vibe_mine)
        else stringResource(R.string.chat_vibe_theirs, partner)
    event.questionDay != null -> stringResource(R.string.chat_question)
    event.isThumbKiss -> stringResource(R.string.chat_thumb_title)
    event.gameId != null -> stringResource(R.string.chat_game)
    event.letterId != null -> stringResource(R.string.chat_letter)
    event.isCoupleMoment -> stringResource(R.string.chat_noticed, if (event.fromId == myId) me else partner)
    else -> stringResource(R.string.chat_treat_unknown)
}
