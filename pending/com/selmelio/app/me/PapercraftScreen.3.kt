/*
 * Draws a 44dp round close control with an offset shadow circle and a centred cross, and calls
 * onClose when clicked.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R

// The close button: a round, pressable control drawn with a cross, which shrinks
// slightly while it is pressed.
@Composable
fun CloseButton(
    onClose: () -> Unit,
    off: Boolean,
    modifier: Modifier = Modifier,
) {
    // The press-scale effect is skipped when `off` is set.
    val interaction = remember { MutableInteractionSource() }
    // Follows the same interaction source given to clickable; with indication null, the scale
    // below is the only visual press feedback.
    val isPressed by interaction.collectIsPressedAsState()
    val border = Color(0xFF2B1236)
    // The same string serves as the click label and the content description, so assistive tools
    // announce one name.
    val description = stringResource(R.string.close)
    Box(
        modifier = modifier
            .size(44.dp)
            .graphicsLayer {
                // graphicsLayer comes before drawBehind, so the shadow, the white face and the
                // cross all scale together.
                val s = if (isPressed && !off) 0.92f else 1f
                scaleX = s
                scaleY = s
            }
            .drawBehind {
                // This comes before clip, so the circle is not cut: on a 44dp box r is 22dp and
                // the circle is centred 3dp right and 3dp down, showing as a crescent at the lower
                // right of the white face.
                val r = size.minDimension / 2f
                val center = this.center
                drawCircle(color = border, radius = r, center = center + Offset(3.dp.toPx(), 3.dp.toPx()))
            }
            .clip(CircleShape)
            .background(Color.White)
            .border(3.dp, border, CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = description,
                onClick = onClose,
            )
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // The cross has its semantics cleared, so the Box's description is the only one reported.
        Canvas(
            modifier = Modifier
                .size(44.dp)
                .clearAndSetSemantics {},
        ) {
            // 16 and 28 lie 6dp either side of the 22dp centre of the 44dp canvas, so each stroke
            // spans 12dp and the cross is centred.
            val a = 16.dp.toPx()
            val b = 28.dp.toPx()
            val sw = 3.dp.toPx()
            drawLine(border, Offset(a, a), Offset(b, b), sw, StrokeCap.Round)
            drawLine(border, Offset(b, a), Offset(a, b), sw, StrokeCap.Round)
        }
    }
}
