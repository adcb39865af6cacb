/*
 * Draws a 44 dp circular quit button with an offset shadow, a white fill, an ink() rim and a
 * hand-drawn X, and calls onQuit when it is tapped. Screen readers see a single button labelled by
 * the game_quit_a11y string.
 */
package com.selmelio.app.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R

@Composable
fun QuitButton(onQuit: () -> Unit) {
    // Read during composition because stringResource is composable; the semantics block below is
    // not, so it captures this value.
    val quitLabel = stringResource(R.string.game_quit_a11y)
    // Passing indication = null means a press shows no ripple. The interaction source is
    // remembered so it stays the same across recompositions.
    Box(
        modifier = Modifier
            .size(44.dp)
            // Solid circle offset down-right, drawn as a drop shadow behind the button.
            .drawBehind {
                // drawBehind comes before clip in the chain, so the shadow is not cut by
                // CircleShape. With the default radius of 22 dp, it shows 3 dp past the
                // bottom-right edge.
                drawCircle(color = ink(), center = center + Offset(3.dp.toPx(), 3.dp.toPx()))
            }
            .clip(CircleShape)
            .background(Color.White)
            .border(3.dp, ink(), CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onQuit,
            )
            .semantics(mergeDescendants = true) { contentDescription = quitLabel }
            .testTag("game_quit"),
        contentAlignment = Alignment.Center,
    ) {
        // The "X" glyph is decorative; the button itself carries the description.
        Canvas(modifier = Modifier.size(16.dp).clearAndSetSemantics {}) {
            // The round caps extend each line by half this width, 1.5 dp, past the corners of the
            // 16 dp canvas.
            val stroke = 3.dp.toPx()
            // The first diagonal runs from the top-left to the bottom-right corner.
            drawLine(
                color = ink(),
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // The second diagonal runs from the top-right to the bottom-left corner, crossing the
            // first at (8 dp, 8 dp).
            drawLine(
                color = ink(),
                start = Offset(size.width, 0f),
                end = Offset(0f, size.height),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
