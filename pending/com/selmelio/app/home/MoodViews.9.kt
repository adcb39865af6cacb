/*
 * Renders the partner's latest mood as a scrollable card and lets the user send one reply gesture
 * back. A null mood shows a placeholder. A Locked mood shows a locked headline and hint, and an
 * Open mood shows the vibe emoji and label plus any note. Both non-null cases also show when the
 * mood was set, measured against the injected clock. Only an Open mood gets a reply button, which
 * calls onReply with the vibe's reply gesture and flips local state so the button crossfades to a
 * sent label.
 */
package com.selmelio.app.home

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.PartnerMood
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label
import java.time.Instant

/**
 * Mood, clock and reply handling all come from the caller; the only state held here is whether a
 * reply has been sent.
 */
@Composable
private fun PartnerMoodCard(
    mood: PartnerMood?,
    partnerName: String,
    now: () -> Instant,
    onReply: (GestureKind) -> Unit,
    state: CoupleState,
    surface: Surface,
) {
    val view = LocalView.current
    // Keying remember on surface.id resets sent to false whenever a different surface id arrives,
    // so a reply on one surface does not leave the button disabled on the next; recompositions
    // with the same id keep it true.
    var sent by remember(surface.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (mood == null) {
            InkText(
                stringResource(R.string.mood_card_none),
                SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
                Modifier.testTag("mood_card_none"),
            )
        } else {
            // open is null for a Locked mood, and the later null checks on it pick the locked
            // texts and skip the reply button.
            val open = mood as? PartnerMood.Open
            // The when lists both subtypes with no else branch, so any new PartnerMood subtype
            // needs a branch here before this compiles.
            val setAt = when (mood) {
                is PartnerMood.Open -> mood.setAt
                is PartnerMood.Locked -> mood.setAt
            }
            // mergeDescendants makes accessibility services read the header, vibe, note and time
            // as a single item.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InkText(
                    stringResource(R.string.chat_vibe_theirs, partnerName),
                    SelmelioType.body(14f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                )
                InkText(
                    open?.let { "${it.check.vibe.emoji} ${it.check.vibe.label}" }
                        ?: stringResource(R.string.chat_vibe_locked),
                    SelmelioType.shout(26f).copy(textAlign = TextAlign.Center),
                )
                if (open == null) {
                    InkText(
                        stringResource(R.string.vibe_locked_line),
                        SelmelioType.body(13f, FontWeight.Black).let { s ->
                            s.copy(color = s.color.copy(alpha = 0.60f), textAlign = TextAlign.Center)
                        },
                    )
                } else {
                    // A note that is empty or only whitespace is treated as absent, so no blank
                    // text line is drawn.
                    if (!open.check.note.isNullOrBlank()) {
                        InkText(
                            open.check.note!!,
                            SelmelioType.hand(26f).copy(textAlign = TextAlign.Center),
                        )
                    }
                }
                // now() is read during composition, so the set-time label only changes when this
                // card recomposes, not as time passes.
                InkText(
                    stringResource(
                        R.string.mood_card_set,
                        momentLabel(setAt, now()),
                    ),
                    SelmelioType.body(13f, FontWeight.Black).let { s ->
                        s.copy(color = s.color.copy(alpha = 0.55f), textAlign = TextAlign.Center)
                    },
                )
            }

            // A click plays the haptic, sends vibe.reply, then sets sent, which disables the
            // button because enabled requires !done. With animations off, snap replaces the 200 ms
            // fade.
            if (open != null) {
                val vibe = open.check.vibe
                // The reply stays disabled until theirPet reaches PetPhase.HATCHED, whatever the
                // vibe is.
                val hatched = state.theirPet.phase == PetPhase.HATCHED
                // Once a reply is sent, the button swaps to a sent confirmation.
                Crossfade(
                    targetState = sent,
                    animationSpec = if (rememberAnimationsOff()) snap() else tween(200),
                    label = "sent",
                ) { done ->
                    PillButton(
                        if (done) stringResource(R.string.mood_card_sent) else replyLine(vibe),
                        onClick = {
                            view.performHapticFeedback(confirmHaptic)
                            onReply(vibe.reply)
                            sent = true
                        },
                        modifier = Modifier.testTag("mood_reply"),
                        background = vibe.tint,
                        enabled = hatched && !done,
                        radius = 52.dp,
                    )
                }
            }
        }
    }
}
