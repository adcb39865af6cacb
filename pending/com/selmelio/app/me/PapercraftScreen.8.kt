/*
 * Compose pieces for the papercraft screen: a helper that picks an accessibility state description
 * from the model's busy flag, an animated note that screen readers announce, and two decorative 18
 * dp glyphs. Each glyph draws on an 18-unit grid scaled to the canvas width. The pieces share no
 * state and can be used in any order.
 */
package com.selmelio.app.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Returns the in-progress text while model.busy is true and the invite hint otherwise; both
 * strings come from the caller, so only the busy flag is read from the model.
 */
private fun controlsStateDescription(
    model: PapercraftModel,
    inProgressStateDesc: String,
    inviteHintStateDesc: String,
): String {
    return if (model.busy) inProgressStateDesc else inviteHintStateDesc
}

@Composable
fun Note(visible: Boolean, text: String, color: Color, off: Boolean) {
    // When off is true the note only fades; otherwise it also slides in, and the lambda's 8 is the
    // start offset in pixels, so the text rises 8 px over 220 ms.
    AnimatedVisibility(
        visible = visible,
        enter = if (off) fadeIn(tween(220))
                else fadeIn(tween(220)) + slideInVertically(tween(220)) { 8 },
        exit = fadeOut(tween(220)),
    ) {
        InkText(
            text,
            SelmelioType.hand(20f).copy(color = color, textAlign = TextAlign.Center),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/// Share glyph: three nodes joined by two lines.
@Composable
fun PaperShareGlyph() {
    val c = Color(0xFF2B1236)
    // Decorative only, so it is hidden from accessibility services.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        // With an 18 dp canvas at density 2, width is 36 px and s is 2, so node a at (4, 9) lands
        // at (8, 18) px.
        val s = size.width / 18f
        val a = Offset(4f * s, 9f * s)
        val b = Offset(14f * s, 3.5f * s)
        val c2 = Offset(14f * s, 14.5f * s)
        drawLine(c, a, b, strokeWidth = 1.8f * s, cap = StrokeCap.Round)
        drawLine(c, a, c2, strokeWidth = 1.8f * s, cap = StrokeCap.Round)
        // Circles are drawn after the lines so they cover the line ends; the white 1.1 dot inside
        // the 2.8 dark dot leaves a ring 1.7 units wide.
        listOf(a, b, c2).forEach { p ->
            drawCircle(c, 2.8f * s, p)
            drawCircle(Color.White, 1.1f * s, p)
        }
    }
}

/// Printer glyph: a sheet going in, the printer body and a sheet
/// coming out.
@Composable
fun PaperPrintGlyph() {
    val c = Color(0xFF2B1236)
    // Decorative only, so it is hidden from accessibility services.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        val s = size.width / 18f
        // Sheet going in.
        drawRoundRect(
            Color.White,
            topLeft = Offset(5f * s, 1.5f * s),
            size = Size(8f * s, 6f * s),
            cornerRadius = CornerRadius(1f * s, 1f * s),
        )
        // The outline is drawn over the white fill of the same rectangle. Reversing the order
        // would hide the outline.
        drawRoundRect(
            c,
            topLeft = Offset(5f * s, 1.5f * s),
            size = Size(8f * s, 6f * s),
            cornerRadius = CornerRadius(1f * s, 1f * s),
            style = Stroke(1.6f * s),
        )
        // Printer body.
        drawRoundRect(
            c,
            topLeft = Offset(1.5f * s, 6.5f * s),
            size = Size(15f * s, 7f * s),
            cornerRadius = CornerRadius(2.5f * s, 2.5f * s),
        )

        // Sheet coming out.
        drawRect(
            Color.White,
            topLeft = Offset(5f * s, 11f * s),
            size = Size(8f * s, 5.5f * s),
        )
        drawRect(
            c,
            topLeft = Offset(5f * s, 11f * s),
            size = Size(8f * s, 5.5f * s),
            style = Stroke(1.6f * s),
        )
    }
}
