/*
 * Renders the home screen for an already-paired couple from a PairState and reports every user
 * action back through callbacks, so it holds no pair state of its own. While the screen is at
 * least STARTED it calls onRefresh on a timer, and new PairState values arrive as recompositions.
 * PairedScreen puts the page content inside SignInPage and layers the message banner over it in
 * one Box. KeyNoticeCard is the dismissible notice it shows while state.keyNotice is true.
 */
package com.selmelio.app.pair

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.signin.SignInPage
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.Title
import com.selmelio.app.signin.messageText
import kotlinx.coroutines.delay

/**
 * Already-paired home shell. Refreshes while the screen is started and shows the paired chip,
 * the warning card, the partner line, the key notice, the verify card and sign-out, with the
 * message banner floating on top.
 */
@Composable
fun PairedScreen(
    state: PairState,
    onRefresh: () -> Unit,
    onDismissNotice: () -> Unit,
    onDismissWarning: () -> Unit,
    onDismissMessage: () -> Unit,
    onSignOut: () -> Unit,
    verifyUrl: () -> String,
    onVerifyShareOpened: () -> Unit = {},
) {
    // Passed to WarningCard and VerifyCard. When it is true, the key notice below appears with no
    // transition.
    val reduceMotion = rememberAnimationsOff()
    // Empty when couple, partner or name is null, so the partner strings below still receive an
    // argument.
    val partnerName = state.couple?.partner?.name.orEmpty()

    // Each time the screen reaches STARTED, refresh once, then every 15 seconds while it stays started.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on Unit, so the recompositions that each refresh causes do not restart the polling
    // loop.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels this block when the screen drops below STARTED and runs it
        // again from the top on the next start. A backgrounded screen therefore stops polling, and
        // a returning one refreshes at once before the timer begins.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            onRefresh()
            while (true) {
                // delay is cancellable, so the endless loop ends as soon as the lifecycle block is
                // cancelled rather than finishing another wait.
                delay(15_000L)
                onRefresh()
            }
        }
    }

    val share = rememberVerifyShare(verifyUrl, onVerifyShareOpened)

    // Box draws its children in declaration order. The banner Box, declared after SignInPage,
    // therefore sits above the page instead of taking space in it.
    Box(Modifier, contentAlignment = Alignment.TopStart) {
    SignInPage {
        Chip(
            text = stringResource(R.string.paired_chip),
            // A static trust badge on the wallpaper — not a control, so it's not a button role.
            modifier = Modifier
                .rotate(-3f)
                .clearAndSetSemantics { },
            fill = Color(0xFFC9F5DF),
        )

        Title(stringResource(R.string.paired_title))

        WarningCard(
            warning = state.warning,
            onDismiss = onDismissWarning,
            reduceMotion = reduceMotion,
        )

        // Resolved here because stringResource is composable and cannot be called inside the
        // non-composable semantics lambda below.
        val pairedWithA11y = stringResource(R.string.paired_with_a11y, partnerName)
        InkText(
            text = stringResource(R.string.paired_with, partnerName),
            style = SelmelioType.hand(28f).copy(textAlign = TextAlign.Center),
            // A slight tilt; rotation does not change the measured box.
            modifier = Modifier
                .rotate(-2f)
                .semantics {
                    // Sets the spoken description from paired_with_a11y, a separate string from
                    // the visible paired_with text.
                    contentDescription = pairedWithA11y
                },
        )

        // Dismissible live-region card announcing a new partner key.
        AnimatedVisibility(
            visible = state.keyNotice,
            enter = if (reduceMotion) EnterTransition.None else
                fadeIn(initialAlpha = 0f, animationSpec = tween(180)) +
                    slideInVertically(initialOffsetY = { -it / 4 }, animationSpec = tween(180)),
        ) {
            // Gets the same partnerName, so an unknown partner also leaves the notice with an
            // empty name.
            KeyNoticeCard(name = partnerName, onDismiss = onDismissNotice)
        }

        // Both verification and checking come from state, so each periodic refresh can change what
        // this card shows.
        VerifyCard(
            request = state.verification,
            checking = state.checking,
            reduceMotion = reduceMotion,
            share = share,
        )

        // Alpha 0.8 mutes this next-step hint against the headings above it.
        InkText(
            text = stringResource(R.string.paired_next),
            style = SelmelioType.body(15f, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
            modifier = Modifier.alpha(0.8f),
        )

        // Sign out is always here.
        TextAction(
            text = stringResource(R.string.sign_out),
            onClick = onSignOut,
            // Spoken label: the visible text followed by the sign-out hint.
            description = stringResource(R.string.sign_out) + ". " + stringResource(R.string.sign_out_hint),
        )
    }
    // Floats over the page without displacing it.
    Box(Modifier.align(Alignment.TopCenter)) {
        // Composed on every pass; messageText turns state.message into the text ErrorBanner shows,
        // and onDismissMessage is how the banner is cleared.
        ErrorBanner(message = messageText(state.message), onDismiss = onDismissMessage)
    }
    }
}

/**
 * Tap-to-dismiss notice that the partner's key is new; a polite live region so TalkBack
 * announces it without stealing focus.
 */
@Composable
fun KeyNoticeCard(name: String, onDismiss: () -> Unit) {
    // Resolved outside the layout lambdas because stringResource must be called from composable
    // scope.
    val message = stringResource(R.string.key_new_notice, name)
    // The whole full-width card is the tap target, and onClickLabel gives TalkBack a name for the
    // dismiss action.
    StickerCard(
        Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = stringResource(R.string.dismiss_a11y),
                onClick = onDismiss,
            )
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the InkText into this node, so the polite live region
                // announces the message text when the card appears.
                liveRegion = LiveRegionMode.Polite
            },
        Color(0xFFFFD23F),
        16.dp,
    ) {
        InkText(
            text = message,
            style = SelmelioType.body(14f, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
        )
    }
}
