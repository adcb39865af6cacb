package com.selmelio.app.daily

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker

/** Closed/opening envelope. Flap flips up as it opens. */
@Composable
fun LetterEnvelope(
    color: Color,
    modifier: Modifier,
    progress: Float,
    rotation: Float = 0f,
    dimmed: Boolean = false,
) {
    // Dimming scales both the fill and the outline, so a dimmed outline ends up at 0.55 × 0.35 ≈
    // 0.19 alpha.
    val alpha = if (dimmed) 0.35f else 1f
    // The rotation is applied in the graphics layer, so it turns the drawing without changing the
    // measured size or layout.
    Canvas(modifier.graphicsLayer { rotationZ = rotation }) {
        val w = size.width; val h = size.height
        drawRoundRect(
            color = color.copy(alpha = alpha),
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius(20f),
        )
        // With no size given, the outline covers the whole canvas, and the 4px stroke is centred
        // on the edge.
        drawRoundRect(
            color = Ink.copy(alpha = 0.55f * alpha),
            style = Stroke(width = 4f),
            cornerRadius = CornerRadius(20f),
        )
        // flap triangle; flips up as it opens
        val flapH = h * 0.55f * (1f - progress * 0.9f)
        // Flap height is h × 0.55 × (1 − 0.9 × progress). For h = 100, progress 0 gives 55,
        // progress 0.5 gives 30.25 and progress 1 gives 5.5, so the flap never goes fully flat.
        // Progress is not clamped, and above about 1.11 the height turns negative.
        val flap = Path().apply {
            // The flap's top edge runs at y = 4 rather than 0, and its tip hangs from there.
            moveTo(0f, 4f); lineTo(w / 2f, 4f + flapH); lineTo(w, 4f); close()
        }
        drawPath(flap, color.copy(alpha = alpha))
        drawPath(flap, Ink.copy(alpha = 0.55f * alpha), style = Stroke(width = 4f))
    }
}
            .sticker(fill = fill, corner = 18.dp, lift = 3.dp)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LetterEnvelope(
            color = envelope,
            modifier = Modifier.size(46.dp, 32.dp),
            progress = envelopeOpen,