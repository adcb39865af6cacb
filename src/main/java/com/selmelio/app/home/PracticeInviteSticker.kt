/*
 * Renders a home sticker card that requests a practice invite link once and then shares that link
 * through the system share sheet. PracticeInviteSticker holds the asked, inFlight and sent state
 * and one tap handler, which fetches a link while none exists and otherwise suspends on shareUrl,
 * opens a chooser, then marks the invite sent and calls onShared. InviteLayout uses
 * SubcomposeLayout to pick between the one-line WideRow and the StackedColumn from measured widths
 * and font scale. PracticePill shows Get, Send or Send again, or a spinner, at a width that stays
 * the same across states.
 */
package com.selmelio.app.home

import android.content.Intent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.pillPressMotion
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Invite
import com.selmelio.core.model.Mood
import kotlinx.coroutines.launch

/**
 * Home sticker that asks for a practice invite link once and then lets the user share it.
 */
@Composable
fun PracticeInviteSticker(
    invite: Invite?,
    busy: Boolean,
    onGetLink: () -> Unit,
    shareUrl: suspend () -> String?,
    onShared: () -> Unit,
) {
    val context = LocalContext.current
    val animationsOff = rememberAnimationsOff()
    // Keyed on the invite code, so a different invite resets the pill from "Send again" back to
    // "Send".
    var sent by remember(invite?.code) { mutableStateOf(false) }
    // Blocks a second share coroutine while shareUrl is still suspended.
    var inFlight by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var asked by remember { mutableStateOf(false) }
    // The effect reruns whenever invite switches between null and non-null, but asked limits the
    // automatic request to once; after that, only a tap calls onGetLink.
    LaunchedEffect(invite == null) { if (invite == null && !asked) { asked = true; onGetLink() } }
    // True before the first automatic request and while busy. For example, with invite null, asked
    // true and busy false, waiting is false, so the pill shows Get and a tap requests again.
    val waiting = invite == null && (busy || !asked)
    val a11y = stringResource(R.string.practice_invite_a11y)
    val a11yGetting = stringResource(R.string.practice_invite_getting_a11y)
    val a11yHint = stringResource(if (invite == null) R.string.practice_invite_get_hint else R.string.practice_invite_hint)
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressMotion = pillPressMotion(pressed, animationsOff)
    // With animations off, snap jumps straight to the target scale instead of the 180 ms tween.
    val pressScale by animateFloatAsState(
        targetValue = pressMotion.scale,
        animationSpec = if (animationsOff) snap() else tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "sticker",
    )
    // The clickable and the semantics onClick both call this handler, so accessibility actions
    // follow the same path as a touch.
    val tap: () -> Unit = {
        if (invite == null) { if (!waiting) onGetLink() }
        else if (!inFlight) {
            // If shareUrl throws, sent and onShared are skipped, and finally still clears inFlight
            // before the exception leaves the coroutine.
            scope.launch {
                inFlight = true
                try {
                    // Without a link nothing is sent.
                    val url = shareUrl() ?: return@launch
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    // NEW_TASK is added because LocalContext is not guaranteed to be an Activity.
                    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // Set once the chooser has been started, not once the user picks a target.
                    sent = true
                    onShared()
                } finally {
                    inFlight = false
                }
            }
        }
    }
    // Scaling from the top centre shrinks the card toward its taped edge. The tape is inside this
    // Box, so it scales with the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale; transformOrigin = TransformOrigin(0.5f, 0f) },
    ) {
        // The sticker card. `clickable(indication = null)` keeps the press physics without a ripple.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .sticker(fill = Color(0xFFFFE3EE), radius = 20.dp, line = 4.dp)
                .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = tap)
                .semantics(mergeDescendants = true) {
                    contentDescription = a11y
                    // Set only while waiting, so readers announce the loading state and nothing
                    // else.
                    if (waiting) stateDescription = a11yGetting
                    // Returning true reports the action as handled.
                    onClick(label = a11yHint) { tap(); true }
                }
                .padding(12.dp),
        ) {
            InviteLayout {
                // The spinner covers both the wait for a link and an in-progress share.
                PracticePill(hasInvite = invite != null, sent = sent, busy = waiting || inFlight)
            }
        }
        // Washi tape across the top edge.
        WashiTape(
            width = 54.dp,
            modifier = Modifier.align(Alignment.TopCenter).offset(y = (-9).dp),
            tint = Color(0xFFFF5FA2).copy(alpha = 0.70f),
            rotation = 3f,
        )
    }
}

/**
 * Responsive sticker layout: [pill] + the avatar + the title/body.
 *
 * Below a 1.5× font scale it measures the one-line row at its natural width and keeps it when it fits
 * the card; otherwise, or at larger font scales, it stacks the texts over the pill.
 */
@Composable
private fun InviteLayout(pill: @Composable () -> Unit) {
    val density = LocalDensity.current
    // At a font scale of 1.5 or more, the one-line attempt is skipped entirely.
    val largeFont = density.fontScale >= 1.5f
    val gap = with(density) { 10.dp.roundToPx() }
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        val width = constraints.maxWidth
        if (!largeFont) {
            // Natural width of the one-line row, measured without a width limit.
            val natural = subcompose("$WIDE-natural") {
                WideRow(pill, Modifier)
            }
                .first()
                .measure(Constraints())
            // For example, with a 320 px card, a 300 px natural row keeps the one-line layout,
            // while a 360 px row falls through to the stacked layout.
            if (natural.width <= width) {
                // Fill the card width so the spacer pushes the pill to the end.
                val wideFinal = subcompose(WIDE) {
                    WideRow(pill, Modifier.fillMaxWidth())
                }
                    .first()
                    .measure(Constraints.fixedWidth(width))
                return@SubcomposeLayout layout(width, wideFinal.height) {
                    wideFinal.placeRelative(0, 0)
                }
            }
        }
        // Stacked: title over the sub line, the pill under both, start-aligned.
        val built = subcompose(STACKED) { StackedColumn(pill, if (largeFont) Int.MAX_VALUE else 2, gap) }
            .first()
            .measure(Constraints(maxWidth = width))
        // Always reports the full card width, whatever width the column measured.
        layout(width, built.height) { built.placeRelative(0, 0) }
    }
}

/** The full one-long-line arrangement: avatar · one-line title/body · spacer · the pill. */
@Composable
private fun WideRow(pill: @Composable () -> Unit, modifier: Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InviteArt()
        InviteTexts(lines = 1)
        // The weight only claims space when the row has a fixed width. Under the unbounded natural
        // measure it stays zero wide.
        Spacer(Modifier.weight(1f).width(0.dp))
        pill()
    }
}

/**
 * Texts over the pill. With unlimited [lines] the avatar sits above the texts, otherwise beside them.
 */
@Composable
private fun StackedColumn(pill: @Composable () -> Unit, lines: Int, gap: Int) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Int.MAX_VALUE serves as the signal to put the avatar above the texts instead of beside
        // them.
        if (lines == Int.MAX_VALUE) {
            InviteArt()
            InviteTexts(lines = lines)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                InviteArt()
                InviteTexts(lines = lines)
            }
        }
        pill()
    }
}

/** A happy pink pet, zoomed past its slot. */
@Composable
private fun InviteArt() {
    // A decoration: invisible to a11y.
    Canvas(Modifier.size(width = 44.dp, height = 48.dp).clearAndSetSemantics { }) {
        val pivot = center
        val nc = drawContext
        val save = nc.size
        nc.canvas.save()
        try {
            // Scales about the slot centre by ART_ZOOM, so the pet is drawn larger than its 44×48
            // dp slot.
            nc.transform.scale(ART_ZOOM, ART_ZOOM, pivot)
            drawPet(PetLook(hue = Hue.PINK, mood = Mood.HAPPY), 0.0)
        } finally {
            // Restoring inside finally keeps the zoom from leaking into later drawing even if
            // drawPet throws. The draw context size is put back as well.
            nc.canvas.restore()
            nc.size = save
        }
    }
}

@Composable
private fun InviteTexts(lines: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Both lines share the same maxLines, so the wide row keeps title and body to one line
        // each.
        InkText(stringResource(R.string.practice_invite_title), SelmelioType.body(15f, FontWeight.Black), maxLines = lines)
        InkText(stringResource(R.string.practice_invite_sub), SelmelioType.hand(20f), maxLines = lines)
    }
}

/** The state-flipping pill ("Get" → "Send" → "Send again"), or a spinner while busy. */
@Composable
private fun PracticePill(hasInvite: Boolean, sent: Boolean, busy: Boolean) {
    val get = stringResource(R.string.practice_invite_get)
    val send = "✈︎ " + stringResource(R.string.practice_invite_send)
    val again = "↪ " + stringResource(R.string.practice_invite_again)
    val textStyle = SelmelioType.body(15f, FontWeight.Black)
    // A 50 percent corner radius rounds the short sides fully into pill ends.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .background(Color(0xFFFFD23F), shape)
            .border(3.dp, Color(0xFF2B1236), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Invisible copies of every label keep the pill as wide as its widest state.
        for (label in listOf(get, send, again)) {
            // Zero alpha still takes part in measurement. The Box sizes to its largest child, so
            // the pill never changes width between states, and cleared semantics hide these copies
            // from screen readers.
            InkText(label, textStyle, Modifier.alpha(0f).clearAndSetSemantics { })
        }
        if (busy) { InkSpinner(20.dp) } else {
            // Without an invite the pill shows Get; after a share it shows Send again; otherwise
            // it shows Send.
            InkText(if (!hasInvite) get else if (sent) again else send, textStyle)
        }
    }
}

/**
 * Scale factor applied on both axes around the avatar slot's centre.
 */
private const val ART_ZOOM = 2.3f
/**
 * Slot id of the final one-line row; the natural-width measure appends a suffix to stay distinct
 * from it.
 */
private const val WIDE = "wide"
private const val STACKED = "stacked"
