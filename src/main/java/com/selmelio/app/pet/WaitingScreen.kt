/*
 * Renders the waiting-for-partner screen from a PairState, with a title naming the partner, a
 * faded animated egg, a note, a two-line card, a sign-out action and an error banner laid over the
 * top. The caller's onRefresh is polled on a loop tied to the lifecycle, and each new PairState
 * the caller passes in recomposes the screen. Dismissing the banner and signing out go straight to
 * the caller's callbacks.
 */
package com.selmelio.app.pet

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pair.PairState
import com.selmelio.app.signin.SignInPage
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.messageText
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import com.selmelio.core.model.PetPhase
import kotlinx.coroutines.delay

/**
 * Shown while waiting on the partner. Refreshes the pair state while visible,
 * draws their egg faded and desaturated, and explains what happens next.
 */
@Composable
fun WaitingScreen(
    state: PairState,
    onRefresh: suspend () -> Unit,
    onDismissMessage: () -> Unit,
    onSignOut: () -> Unit,
) {
    // When animations are off, the wobble is fixed at 0 and no infinite transition is started.
    val reduced = rememberAnimationsOff()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Refresh at once and then every 15 s while visible; repeatOnLifecycle
    // stops the loop when backgrounded and restarts it on return.
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, it is launched once per entry into composition and
        // keeps calling the onRefresh captured at that time.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            onRefresh()
            // onRefresh is awaited, so each 15 s delay runs from the end of one refresh to the
            // start of the next, and refreshes never overlap.
            while (true) {
                delay(15_000)
                onRefresh()
            }
        }
    }

    val partnerName = state.couple?.partner?.name
    val named = readableName(partnerName)
    // When named is null, the title and the card's first line each fall back to their own generic
    // string.
    val gift = named ?: stringResource(R.string.your_person)
    val message = named ?: stringResource(R.string.make_them)
    val theirPet = state.couple?.theirPet
    // A null couple or pet compares unequal to EGG, so in that case the workshop line is shown.
    val waitingPhase = theirPet?.phase == PetPhase.EGG

    val wobble = if (reduced) 0f else {
        // With 900 ms tweens and Reverse mode, wobble runs 0 to 1 and back to 0 every 1.8 s.
        // Reading .value here recomposes this function on each frame.
        rememberInfiniteTransition(label = "wobble").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "w",
        ).value
    }
    // A saturation of 0.2 keeps a fifth of the original colour.
    val faded = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.2f) })

    Box {
        SignInPage(top = 40.dp) {
            InkText(stringResource(R.string.waiting_title, gift), SelmelioType.shout(30f).copy(textAlign = TextAlign.Center), Modifier.semantics { heading() })

            // Their egg, faded into the background; decorative, so hidden
            // from accessibility.
            Canvas(Modifier.fillMaxWidth().height(260.dp).clearAndSetSemantics {}) {
                // Everything drawn until restore goes into one offscreen layer. The layer is then
                // composited with alpha 0.55 and the desaturating filter, so overlapping parts of
                // the egg fade as a whole rather than stroke by stroke.
                drawContext.canvas.saveLayer(
                    Rect(0f, 0f, size.width, size.height),
                    Paint().apply { this.alpha = 0.55f; colorFilter = faded },
                )
                // Inset the egg so it sits smaller within the canvas.
                val pad = size.minDimension * 105f / 560f
                // For a 1000 by 260 px canvas, minDimension is 260 and pad is 260 × 105 / 560 =
                // 48.75 px. This leaves a 902.5 by 162.5 px area for the egg.
                drawContext.transform.inset(pad, pad, pad, pad)
                try {
                    drawEgg(Hue.PINK, EggWrap.RIBBON, wrapped = true, cracks = 0, wobble = wobble.toDouble())
                } finally {
                    // The finally block undoes the inset even if drawEgg throws, so the shared
                    // draw transform is left as it was found.
                    drawContext.transform.inset(-pad, -pad, -pad, -pad)
                }
                // This pairs with saveLayer above and is what composites the faded layer onto the
                // canvas.
                drawContext.canvas.restore()
            }

            InkText(stringResource(R.string.waiting_note), SelmelioType.hand(24f).copy(textAlign = TextAlign.Center))

            // The second line depends on whether their pet is still an egg.
            val responsibility = stringResource(R.string.waiting_gift, message)
            val stakes =
                stringResource(if (waitingPhase) R.string.waiting_delivered else R.string.waiting_workshop)
            StickerCard(Modifier.fillMaxWidth(), radius = 22.dp, lift = 4.dp) {
                // The card is announced as a single description joining both lines, for example
                // "First line. Second line."
                Column(
                    Modifier.fillMaxWidth().padding(16.dp).semantics { contentDescription = "$responsibility. $stakes." },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    InkText(
                        responsibility,
                        SelmelioType.body(14f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                    )
                    InkText(stakes, SelmelioType.body(18f, FontWeight.Black).copy(textAlign = TextAlign.Center))
                }
            }

            // Sign out, with its consequence spelled out for accessibility.
            TextAction(
                stringResource(R.string.sign_out),
                onSignOut,
                description = stringResource(R.string.sign_out) + ". " + stringResource(R.string.sign_out_hint),
            )
        }
        // The banner is declared after SignInPage in the outer Box, so it draws on top of the
        // page. Padding only the top safe-drawing inset keeps it clear of the status bar.
        Box(Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))) {
            ErrorBanner(messageText(state.message), onDismissMessage)
        }
    }
}
