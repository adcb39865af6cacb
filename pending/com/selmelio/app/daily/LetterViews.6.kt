/*
 * Draws the letter envelope graphics on a Canvas and builds the sticker-styled letter row that
 * pairs an envelope with title and subtitle texts and a trailing slot. LetterEnvelope's flap
 * height shrinks as its progress value grows, and the row shell passes its envelopeOpen value
 * straight through as that progress. The row's custom measure policy measures the trailing slot
 * first, then decides whether the text sits beside it or above it, using the wrapSubtitle flag and
 * whether the system font scale exceeds 1.3.
 */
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

/** Small opened envelope with a heart. */
@Composable
fun OpenEnvelope(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // This is the same body and outline as LetterEnvelope, with no rotation or dimming, and a
        // flap tip fixed at 0.55 h.
        drawRoundRect(color, Offset.Zero, size, CornerRadius(20f))
        drawRoundRect(Ink.copy(alpha = 0.55f), style = Stroke(width = 4f), cornerRadius = CornerRadius(20f))
        val flap = Path().apply { moveTo(0f, 4f); lineTo(w / 2f, h * 0.55f); lineTo(w, 4f); close() }
        drawPath(flap, color)
        drawPath(flap, Ink.copy(alpha = 0.55f), style = Stroke(width = 4f))
        // little heart inside
        val heart = Path().apply {
            // The heart's tip sits at (0.5 w, 0.86 h). Two mirrored cubic curves rise to lobes and
            // meet again at (0.5 w, 0.66 h).
            moveTo(w * 0.50f, h * 0.86f)
            cubicTo(w * 0.22f, h * 0.66f, w * 0.34f, h * 0.52f, w * 0.50f, h * 0.66f)
            cubicTo(w * 0.66f, h * 0.52f, w * 0.78f, h * 0.66f, w * 0.50f, h * 0.86f)
            close()
        }
        drawPath(heart, Heart)
    }
}

/** Shared row shell: sticker pill + envelope + texts + trailing slot. */
@Composable
private fun LetterRowShell(
    fill: Color,
    envelope: Color,
    envelopeOpen: Float,
    title: String,
    subtitle: String,
    modifier: Modifier,
    wrapSubtitle: Boolean = false,
    trailing: @Composable () -> Unit,
) {
    // Switch to the stacked (wrapping) layout when the font is significantly scaled up,
    // so the subtitle can wrap instead of forcing the row wider / truncating.
    val bigFont = LocalConfiguration.current.fontScale > 1.3f
    // Inside this Row, weight(1f) gives the text-and-trailing Layout whatever width is left after
    // the 46dp envelope and the 12dp gap.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .sticker(fill = fill, corner = 18.dp, lift = 3.dp)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LetterEnvelope(
            color = envelope,
            modifier = Modifier.size(46.dp, 32.dp),
            progress = envelopeOpen,
        )
        // Text column and trailing slot. They sit side by side when they fit (with
        // wrapSubtitle: when the text's full width fits beside the trailing slot; otherwise
        // unless the font is big), and the text then gets only the remaining width.
        // Otherwise the trailing slot is placed below the text.
        Layout(
            modifier = Modifier.weight(1f),
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(if (bigFont) 6.dp else 1.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.testTag("letter_row_text"),
                ) {
                    // At a large font scale the title may take two lines before it is ellipsized.
                    InkText(title, SelmelioType.body(16f, FontWeight.Black), maxLines = if (bigFont) 2 else 1, overflow = TextOverflow.Ellipsis)
                    val subtitleStyle = SelmelioType.body(12f)
                    // The subtitle reuses the body style at 65% of its colour's alpha. It may wrap
                    // to three lines when the font is big or wrapSubtitle is set.
                    InkText(subtitle, subtitleStyle.copy(color = subtitleStyle.color.copy(alpha = 0.65f)), maxLines = if (bigFont || wrapSubtitle) 3 else 1, overflow = TextOverflow.Ellipsis)
                }
                Box(contentAlignment = Alignment.TopStart) { trailing() }
            },
            measurePolicy = androidx.compose.runtime.remember(wrapSubtitle, bigFont) {
                // The policy reads wrapSubtitle and bigFont, so it is remembered with exactly
                // those two values as keys.
                androidx.compose.ui.layout.MeasurePolicy { measurables, constraints ->
                    val textMeasurable = measurables[0]
                    // The trailing slot is measured first, capped only by the available width,
                    // because its natural size decides how much width the text gets.
                    val trailingPlaceable = measurables[1].measure(Constraints(maxWidth = constraints.maxWidth))
                    // The 12dp gap is reserved only when the trailing slot has width.
                    val spacing = if (trailingPlaceable.width > 0) 12.dp.roundToPx() else 0
                    val fitsInline = if (wrapSubtitle) {
                        // For example, with maxWidth 300, trailing width 80 and spacing 12, the
                        // layout stays inline only if the text's unwrapped width is at most 208.
                        textMeasurable.maxIntrinsicWidth(Constraints.Infinity) + spacing + trailingPlaceable.width <= constraints.maxWidth
                    } else {
                        !bigFont
                    }
                    // The text gets an exact width and unbounded height, so wrapped lines add
                    // height. coerceAtLeast keeps the width at zero or more when the trailing slot
                    // is wider than the row.
                    val textPlaceable = textMeasurable.measure(
                        Constraints.fixedWidth(
                            if (fitsInline) {
                                (constraints.maxWidth - trailingPlaceable.width - spacing).coerceAtLeast(0)
                            } else {
                                // In stacked mode the text uses the full row width.
                                constraints.maxWidth
                            },
                        ).copy(minHeight = 0, maxHeight = Constraints.Infinity),
                    )
                    // The 6dp gap below the text is added only when the trailing slot has height.
                    val trailingVertical = if (trailingPlaceable.height > 0) 6.dp.roundToPx() else 0
                    val layoutHeight = if (fitsInline) {
                        maxOf(textPlaceable.height, trailingPlaceable.height)
                    } else {
                        // In stacked mode the height is the text height, plus the gap, plus the
                        // trailing height.
                        textPlaceable.height + trailingVertical + trailingPlaceable.height
                    }
                    layout(constraints.maxWidth, layoutHeight) {
                        if (fitsInline) {
                            // Inline, both children are centred vertically against the taller one,
                            // and the trailing slot sits flush with the end edge.
                            textPlaceable.placeRelative(x = 0, y = (layoutHeight - textPlaceable.height) / 2)
                            trailingPlaceable.placeRelative(
                                x = constraints.maxWidth - trailingPlaceable.width,
                                y = (layoutHeight - trailingPlaceable.height) / 2,
                            )
                        } else {
                            textPlaceable.placeRelative(x = 0, y = 0)
                            // Stacked, the trailing slot is placed at the start edge under the
                            // text. placeRelative mirrors these x positions in right-to-left
                            // layouts.
                            trailingPlaceable.placeRelative(x = 0, y = textPlaceable.height + trailingVertical)
                        }
                    }
                }
            },
        )
    }
}
