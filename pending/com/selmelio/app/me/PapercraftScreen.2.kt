/*
 * Renders the papercraft screen from one PapercraftModel, a close callback and a scroll-reset
 * flag. The model's isEmpty picks either an empty card or the preview, mood chips and controls,
 * each of which gets the same model. The model's failed flag and resetScroll relaunch a scroll
 * effect. The animations-off flag and the large-font check are computed once and passed down, so
 * every section reacts to them the same way.
 */
package com.selmelio.app.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.ui.Gingham

/**
 * The papercraft screen's content: a gingham backdrop, a close button in the top-end corner, and a
 * scrolling column with the centered title and note, followed by either the empty card or the
 * preview, mood chips and controls.
 */
@Composable
fun PapercraftContentBody(
    onClose: () -> Unit,
    resetScroll: Boolean,
    model: PapercraftModel,
) {
    // Registered disabled, so system back is not intercepted here.
    BackHandler(enabled = false, onBack = { onClose() })
    // Read once and shared by the close button, the note's tilt, the preview, the chips and the
    // controls, so all of them switch motion off together.
    val animationsOff = rememberAnimationsOff()

    // Large accessibility font scales let the mood chips and controls adapt their layout.
    val isLargeFont = LocalDensity.current.fontScale >= 1.5f

    // Box draws its children in order, so the gingham comes first and stays beneath everything.
    // The column keeps the TopStart default, and the close button overrides it with align(TopEnd).
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Pink gingham backdrop behind the whole screen.
        Gingham(
            base = Color(0xFFFFE3EE),
            stripe = Color(0xFFFF5FA2).copy(alpha = 0.12f),
            cellSize = 24.dp,
        )

        // The close button pins to the top-end corner, inside the safe-drawing insets.
        CloseButton(
            onClose = onClose,
            animationsOff = animationsOff,
            modifier =
                Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(top = 12.dp, end = 16.dp)
                    .align(Alignment.TopEnd),
        )

        // Scrolling keeps every card reachable; the effect reruns when `resetScroll` or the
        // model's failure state changes.
        val scroll = rememberScrollState()
        // The effect is cancelled and relaunched whenever either key changes, and it also runs on
        // first composition. model.failed is only a key and is not passed to scrollOnChange.
        LaunchedEffect(resetScroll, model.failed) { scrollOnChange(resetScroll, scroll) }
        // The insets padding comes before verticalScroll, so the insets stay outside the scrolled
        // area. The padding after it belongs to the scrolled content, so the 56 dp top gap scrolls
        // away with the content, while the close button stays 12 dp below the same inset edge.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Clear the system bars, then own the bounded content viewport.
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(scroll)
                    .padding(
                        start = 16.dp,
                        top = 56.dp,
                        end = 16.dp,
                        bottom = 24.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn caps the width before fillMaxWidth fills it. On a 360 dp screen, 328 dp
            // remains after the 16 dp side paddings and the column fills all of it. On an 800 dp
            // screen it stops at 440 dp and the outer column centers it.
            Column(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header: centered title and a slightly rotated note beneath it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Marking the title as a heading lets screen readers jump to it.
                    InkText(
                        text = stringResource(R.string.paper_title),
                        style = SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
                        modifier = Modifier.semantics { heading() },
                    )
                    // graphicsLayer rotation only changes drawing, so the -2 degree tilt leaves
                    // the 2 dp header spacing and the layout width unchanged.
                    InkText(
                        text = stringResource(R.string.paper_note),
                        style =
                            SelmelioType.hand(21f).copy(
                                color = Color(0xFF2B1236).copy(alpha = 0.7f),
                                textAlign = TextAlign.Center,
                            ),
                        modifier =
                            Modifier
                                // Tilted unless animations are off; the note is hidden from
                                // accessibility services.
                                .graphicsLayer { rotationZ = if (animationsOff) 0f else -2f }
                                .clearAndSetSemantics {},
                    )
                }

                // isEmpty is read during composition, so when it changes, this branch recomposes
                // and swaps the whole section below the header.
                if (model.isEmpty) {
                    EmptyCard()
                } else {
                    // Preview, MoodChips and Controls stack top to bottom with the 16 dp spacedBy
                    // gap between them, and all three read the same model instance.
                    Preview(model, animationsOff)

                    // The chips and the controls both take isLargeFont, which is true from a font
                    // scale of 1.5 upward.
                    MoodChips(model, animationsOff, isLargeFont)

                    Controls(model, animationsOff, isLargeFont)
                }
            }
        }
    }
}
