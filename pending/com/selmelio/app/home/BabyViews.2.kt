/*
 * Draws the baby-name card for each BabyCard state except Egg, which renders nothing: a proposal
 * form, a waiting state with a way to drop the proposal, or an incoming ask with Yes and Not now
 * buttons. The card keeps no domain state of its own. It reports every action through the caller's
 * callbacks and reacts to the busy flag the caller passes back. Local state covers only the appear
 * animation, the previous card (used to detect a new ask), and which action was tapped while busy.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.rules.BabyCard

/**
 * The baby-name proposal card. Pure state: every action arrives as a callback
 * the caller owns.
 */
@Composable
fun BabyProposalCard(
    card: BabyCard,
    coupleId: String,
    partner: String,
    waitingName: String?,
    busy: Boolean,
    onPropose: (String) -> Unit,
    onAccept: () -> Unit,
    onDrop: () -> Unit,
    modifier: Modifier = Modifier,
    announce: ((String) -> Unit)? = null,
    prefillName: String = "",
) {
    // An Egg has no card here.
    if (card is BabyCard.Egg) return

    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    // A caller-supplied announce lambda replaces the View's own accessibility announcement, so the
    // card can announce without a real View behind it.
    val announceIt: (String) -> Unit = announce ?: { view.announceForAccessibility(it) }

    // Each new card blooms in: a spring, or a short tween when animations are off.
    val appear = remember(key(card)) { Animatable(0f) }
    // The Animatable is remembered per key(card), so a changed key creates a fresh one at 0 and
    // this effect animates it again to 1.
    LaunchedEffect(key(card), animationsOff) {
        if (animationsOff) appear.animateTo(1f, tween(200))
        else appear.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 250f))
    }

    // Announce an ask only when it newly arrives.
    val prev = remember { mutableStateOf(card) }
    // This string is resolved here during composition because stringResource cannot be called
    // inside the effect below.
    val askedCue = stringResource(R.string.baby_asked_announce, partner)
    LaunchedEffect(card) {
        // prev starts as the first card, so an Asked card shown on first composition is not
        // announced. A Waiting to Asked change announces, while one Asked card replaced by another
        // Asked card does not.
        if (card is BabyCard.Asked && prev.value !is BabyCard.Asked) announceIt(askedCue)
        prev.value = card
    }

    // The tapped action, cleared once the card is no longer busy.
    val tapped = remember { mutableStateOf("") }
    // This also runs on first composition. Because tapped is cleared whenever busy turns false, a
    // tapped value can only outlive the busy period that follows the tap.
    LaunchedEffect(busy) { if (!busy) tapped.value = "" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("homeBabyCard")
            .graphicsLayer {
                // With animations off the card only fades in. Otherwise it also grows from zero
                // scale to full size along the same 0 to 1 value.
                alpha = appear.value
                if (!animationsOff) {
                    scaleX = appear.value
                    scaleY = appear.value
                }
            }
            .sticker(Color(0xFFFFE3EE), 24.dp, 5.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (card) {
            BabyCard.Propose -> {
                // done is true only after a propose tap and while busy stays true; the effect
                // above resets it as soon as busy clears.
                val done = tapped.value == "propose"
                ProposeBody(coupleId, partner, busy, done, prefillName) { name ->
                    tapped.value = "propose"
                    // The tap is recorded before the caller's callback runs, so done is already
                    // true when the caller sets busy.
                    onPropose(name)
                }
            }

            BabyCard.Waiting -> {
                // A null waitingName stays null; otherwise a question mark is appended, so "Ada"
                // becomes "Ada?".
                BabyHeader(
                    stringResource(R.string.baby_waiting_title, partner),
                    waitingName?.let { "$it?" },
                    stringResource(R.string.baby_waiting_a11y, partner),
                )
                // Dropping the proposal takes one tap, no confirmation.
                val neverMindHint = stringResource(R.string.baby_never_mind_hint)
                val neverMind = stringResource(R.string.baby_never_mind)
                SoftButton(
                    neverMind,
                    Color.White,
                    {
                        // This button is disabled while busy, which keeps a second drop from being
                        // sent while one is in flight.
                        tapped.value = "drop"
                        onDrop()
                    },
                    Modifier.fillMaxWidth().semantics { stateDescription = neverMindHint },
                    TextAlign.Center,
                    !busy,
                )
            }

            is BabyCard.Asked -> {
                BabyHeader(
                    stringResource(R.string.baby_asked_title, partner, card.name),
                    stringResource(R.string.baby_asked_subtitle),
                    stringResource(R.string.baby_asked_a11y, partner, card.name),
                )
                val yesHint = stringResource(R.string.baby_yes_hint)
                val notNowHint = stringResource(R.string.baby_not_now_hint)
                // The buttons are built as lambdas taking a Modifier so both layouts below share
                // one definition and pass their own width: full width when stacked, equal weight
                // in a row.
                val yesButton = @Composable { buttonModifier: Modifier ->
                    SoftButton(
                        stringResource(R.string.baby_yes),
                        Color.White,
                        {
                            tapped.value = "accept"
                            onAccept()
                        },
                        buttonModifier.semantics { stateDescription = yesHint },
                        TextAlign.Center,
                        !busy,
                    )
                }
                val notNowButton = @Composable { buttonModifier: Modifier ->
                    SoftButton(
                        stringResource(R.string.baby_not_now),
                        Color.White,
                        {
                            // This records the same "drop" value as the Waiting card's button and
                            // calls the same onDrop callback.
                            tapped.value = "drop"
                            onDrop()
                        },
                        buttonModifier.semantics { stateDescription = notNowHint },
                        TextAlign.Center,
                        !busy,
                    )
                }
                // At a font scale of 1.3 or more the buttons stack. At 1.15 they sit side by side,
                // each taking half the row minus the 8dp gap.
                if (LocalDensity.current.fontScale >= 1.3f) {
                    // Stacked at large fonts: Yes above Not now.
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        yesButton(Modifier.fillMaxWidth())
                        notNowButton(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        yesButton(Modifier.weight(1f))
                        notNowButton(Modifier.weight(1f))
                    }
                }
            }

            is BabyCard.Egg -> Unit
        }
    }
}
