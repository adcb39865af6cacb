/*
 * Draws a 44dp circular close button with a solid Ink-colored shadow offset 3dp down-right. When
 * disabled, the face is dimmed and taps do nothing. Accessibility semantics are replaced with a
 * single labelled button.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/** 44dp close button — ink circle offset +3dp, border, ✕ glyph. */
@Composable
private fun PadHeaderContent(enabled: Boolean, closeLabel: String, onClose: () -> Unit) {
    val circle = 44f.dp
    val offset = 3f.dp
    val src = remember { MutableInteractionSource() }
    // The outer box is 47dp (44 + 3), so the offset shadow circle fits inside its bounds.
    Box(modifier = Modifier.size(circle + offset)) {
        // Hard ink shadow circle at +3dp.
        Box(
            modifier = Modifier
                .offset(offset, offset)
                .size(circle)
                .background(Ink, CircleShape),
        )
        // The face is drawn after the shadow so it sits on top. Only the face gets the 0.5 alpha,
        // so a disabled button keeps a full-strength shadow.
        Box(
            modifier = Modifier
                .size(circle)
                .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
                .background(Color.White, CircleShape)
                .border(3f.dp, Ink, CircleShape)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the semantics of everything inside, so screen
                    // readers announce only closeLabel and not the glyph text.
                    contentDescription = closeLabel
                    role = Role.Button
                    if (!enabled) disabled()
                    // The accessibility action returns false when disabled, reporting the click as
                    // not handled, matching the clickable's enabled flag below.
                    onClick(label = closeLabel) {
                        if (enabled) {
                            onClose()
                            true
                        } else {
                            false
                        }
                    }
                }
                .clickable(
                    interactionSource = src,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is visual only; its text is hidden from accessibility by the cleared
            // semantics above.
            InkText("\u2715", style = SelmelioType.body(16f, FontWeight.Black))
        }
    }
}
