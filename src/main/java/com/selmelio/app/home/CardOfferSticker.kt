/*
 * Draws a tilted home-screen sticker that offers a card, and shows the card sheet for the matching
 * open card. Tapping the sticker calls onOpen. Every offer except the gremlin also gets a corner X
 * that fades the sticker out and then calls onDismiss. Two Animatables, appear and press, feed
 * cardOfferScale inside one graphicsLayer. OfferFace measures the title to choose a row or stacked
 * layout, and OfferIcon paints a per-offer glyph in a 12-unit space.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.design.streakFlamePath
import com.selmelio.app.share.CardHooks
import com.selmelio.app.share.CardSheet
import com.selmelio.core.art.SvgPath

import kotlinx.coroutines.launch

// Gremlin newspaper glyph, drawn in a 12×12 viewBox.
private const val NEWS_SHEET = "M1 2.2 C1 1.6 1.4 1.2 2 1.2 L8.4 1.2 C9 1.2 9.4 1.6 9.4 2.2 L9.4 9.2 C9.4 10 9.9 10.6 10.6 10.8 L2.4 10.8 C1.6 10.8 1 10.2 1 9.4 Z"
/**
 * The fold strip along the right edge, in the same 12-unit space as the sheet and drawn in Ink
 * after it.
 */
private const val NEWS_FOLD = "M10.2 3.6 L11 3.6 C11.3 3.6 11.5 3.8 11.5 4.1 L11.5 9.5 C11.5 10 11.1 10.3 10.7 10.3 C10.4 10.3 10.2 10 10.2 9.6 Z"
/**
 * Five rectangles for the printed blocks, painted in the sticker fill over the ink sheet so they
 * show as cut-outs.
 */
private const val NEWS_PRINT = "M2.4 3 L5 3 L5 5.6 L2.4 5.6 Z M6 3 L8 3 L8 3.8 L6 3.8 Z M6 4.8 L8 4.8 L8 5.6 L6 5.6 Z M2.4 6.9 L8 6.9 L8 7.7 L2.4 7.7 Z M2.4 8.7 L8 8.7 L8 9.5 L2.4 9.5 Z"

/**
 * A getter rather than a stored value, so the Color is built on each read.
 */
private val Ink get() = Color(0xFF2B1236)

/** Two four-point sparkles, a big one top left and a small one bottom right, in the 12-unit box. */
private const val SPARKLES = "M4.5 1 Q5 4 8 4.5 Q5 5 4.5 8 Q4 5 1 4.5 Q4 4 4.5 1 Z M9 6.5 Q9.2 8.3 11 8.5 Q9.2 8.7 9 10.5 Q8.8 8.7 7 8.5 Q8.8 8.3 9 6.5 Z"

/** The glow-up icon: [SPARKLES] filled in ink, scaled so one viewBox unit spans [u] pixels. */
private fun drawSparkles(scope: DrawScope, u: Float) {
    scope.scale(u, u, Offset.Zero) { drawPath(SvgPath.path(SPARKLES), Ink) }
}

// Shows the card sheet only while the open card belongs to this couple and bond.
@Composable
fun CardOfferSheetHost(
    open: HomeViewModel.OpenCard?,
    coupleId: String,
    bond: String?,
    count: (String) -> Unit,
    onFinished: (Boolean) -> Unit,
    hooks: CardHooks = CardHooks(),
) {
    // Both the couple id and the bond must match, and a null bond matches only a null bond. When
    // open is null or belongs elsewhere, nothing is composed and any shown CardSheet leaves the
    // composition.
    open?.takeIf { it.couple.id == coupleId && it.bond == bond }?.let {
        CardSheet(it.kind, it.couple, count, onFinished, hooks)
    }
}

// The sticker clamps its text at 1.25×; its box would otherwise keep growing.
fun cardOfferLabelSp(fontScale: Float): Float = minOf(fontScale, 1.25f) * 13f / fontScale

/**
 * Every Streak shares one colour whatever its day count. The when has no else branch, so a new
 * offer kind needs a branch here and in cardOfferTag.
 */
fun cardOfferFill(offer: CardOffer): Color = when (offer) {
    CardOffer.Gremlin -> Color(0xFFFFD23F)
    CardOffer.GlowUp -> Color(0xFFFF5FA2)
    is CardOffer.Streak -> Color(0xFFFF4D3D)
}

/**
 * Stable test tags, one per offer kind, so UI tests can find the sticker.
 */
private fun cardOfferTag(offer: CardOffer): String = when (offer) {
    CardOffer.Gremlin -> "homeOfferGremlin"
    CardOffer.GlowUp -> "homeOfferGlowup"
    is CardOffer.Streak -> "homeOfferStreak"
}

/**
 * Renders one offer with its entrance, press and exit motion, accessibility actions and, for
 * non-gremlin offers, a dismiss button.
 */
@Composable
fun CardOfferSticker(
    offer: CardOffer,
    petName: String,
    maxWidth: Dp,
    onOpen: (CardOffer) -> Unit,
    onDismiss: (CardOffer) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying on offer resets all remembered state when the offer changes: appear restarts from 0
    // and taken clears, so a new offer animates in and can be dismissed again.
    key(offer) {
        val reduce = rememberAnimationsOff()
        val haptic = LocalView.current
        val scope = rememberCoroutineScope()
        val density = LocalDensity.current
        val fill = cardOfferFill(offer)
        val gremlin = offer is CardOffer.Gremlin
        // The gremlin offer cannot be dismissed.
        val dismissible = !gremlin

        val title = stringResource(when (offer) {
            CardOffer.Gremlin -> R.string.card_title_gremlin
            CardOffer.GlowUp -> R.string.card_title_glowup
            is CardOffer.Streak -> R.string.card_title_streak
        })
        // Streak descriptions take the day count; the other two take the pet name.
        val a11y = when (offer) {
            CardOffer.Gremlin -> stringResource(R.string.home_offer_gremlin_a11y, petName)
            CardOffer.GlowUp -> stringResource(R.string.home_offer_glowup_a11y, petName)
            is CardOffer.Streak -> stringResource(R.string.home_offer_streak_a11y, offer.days)
        }
        val opensLabel = stringResource(R.string.home_offer_opens)
        val dismissLabel = stringResource(R.string.home_offer_dismiss)
        // The gremlin case also resolves the streak string here, but that text is only used inside
        // the dismiss button, which gremlin never shows.
        val dismissA11y = stringResource(
            if (offer is CardOffer.GlowUp) R.string.home_offer_dismiss_glowup
            else R.string.home_offer_dismiss_streak,
        )

        // Entrance: springs in, or a short tween under reduced motion.
        val appear = remember { Animatable(0f) }
        // Keyed on Unit, so this runs once per offer. A spring with damping 0.6 overshoots past 1
        // before settling.
        LaunchedEffect(Unit) {
            appear.animateTo(1f, if (reduce) tween(200) else spring(0.6f))
        }

        // Press: a spring to 0.94, skipped under reduced motion.
        val press = remember { Animatable(1f) }
        val interaction = remember { MutableInteractionSource() }
        val isPressed by interaction.collectIsPressedAsState()
        // Under reduced motion press stays at 1, so pressing gives no visual shrink.
        LaunchedEffect(isPressed) {
            if (!reduce) press.animateTo(if (isPressed) 0.94f else 1f, spring(0.5f))
        }

        // Guards against running the dismiss twice.
        var taken by remember { mutableStateOf(false) }

        // taken is set before anything else, so a second tap during the exit animation does
        // nothing. onDismiss fires only after appear reaches 0. If the sticker leaves the
        // composition first, the scope's coroutine is cancelled and onDismiss is never called.
        val dismiss: () -> Unit = {
            if (!taken) {
                taken = true
                haptic.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                scope.launch {
                    appear.animateTo(0f)
                    onDismiss(offer)
                }
            }
        }

        Box(
            modifier = modifier
                .widthIn(max = maxWidth)
                // Scale about the top-end corner; the spring can overshoot, so alpha is clamped.
                .graphicsLayer {
                    // For example, appear 0.5 and press 0.94 give (0.5×0.4+0.6)×0.94 = 0.752.
                    val s = cardOfferScale(reduce, appear.value, press.value)
                    scaleX = s; scaleY = s
                    // Because alpha is clamped, spring overshoot above 1 enlarges the sticker but
                    // never pushes alpha past opaque. rotationZ tilts it 4 degrees.
                    alpha = appear.value.coerceIn(0f, 1f); transformOrigin = TransformOrigin(1f, 0f); rotationZ = 4f
                },
            contentAlignment = Alignment.TopEnd,
        ) {
            Box(
                Modifier.heightIn(min = 48.dp)
                    .testTag(cardOfferTag(offer))
                    .clearAndSetSemantics {
                        // clearAndSetSemantics hides the inner text from accessibility, so a11y is
                        // the only description read. The accessibility click opens without the
                        // haptic that a touch tap gives.
                        contentDescription = a11y; role = Role.Button; onClick(opensLabel) { onOpen(offer); true }
                        // Dismiss is offered as a custom action only when the offer is
                        // dismissible, mirroring the visible X button.
                        if (dismissible) customActions = listOf(CustomAccessibilityAction(dismissLabel) {
                            dismiss(); true
                        })
                    }
                    .clickable(interactionSource = interaction, indication = null) { haptic.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); onOpen(offer) },
                contentAlignment = Alignment.TopEnd,
            ) { OfferFace(offer, title, fill, maxWidth, density.fontScale) }

            // The dismiss button, only for dismissible offers.
            if (!gremlin) {
                // A separate interaction source, so pressing the X does not drive the sticker's
                // press shrink.
                val dismissSource = remember { MutableInteractionSource() }
                // A 48dp touch target pushed up and out past the sticker's top-end corner, with
                // the 22dp drawing centred in it.
                Box(
                    Modifier.align(Alignment.TopEnd)
                        .offset(x = 19.dp, y = (-24).dp)
                        .size(48.dp)
                        .testTag("homeOfferDismiss")
                        .clearAndSetSemantics { contentDescription = dismissA11y; role = Role.Button; onClick(label = dismissA11y) { dismiss(); true } }
                        .clickable(interactionSource = dismissSource, indication = null) {
                            dismiss()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.size(22.dp)) {
                        // The radius is inset by half the 2.5dp stroke so the ring's outer edge
                        // meets the canvas edge. On 22dp that is 11 − 1.25 = 9.75dp, and the
                        // stroke spans 8.5 to 11dp.
                        val r = this.size.width / 2f - 1.25.dp.toPx()
                        // Order matters: first an ink disc shifted 2dp down as a drop shadow, then
                        // the pale disc at full radius over it, leaving only the lower sliver of
                        // shadow visible.
                        drawCircle(Ink, r + 1.25.dp.toPx(), Offset(this.size.width / 2f, this.size.height / 2f + 2.dp.toPx())); drawCircle(Color(0xFFFFF4F8), 1.25.dp.toPx() + r)
                        drawCircle(Ink, r, style = Stroke(2.5.dp.toPx()))
                        // s is the half-length of each X arm along both axes, so the two lines
                        // cross at the centre.
                        val c = Offset(this.size.width / 2f, this.size.height / 2f); val s = 4.5.dp.toPx()
                        drawLine(Ink, c - Offset(s, s), c + Offset(s, s), 2.dp.toPx(), cap = StrokeCap.Round)
                        drawLine(Ink, c + Offset(-s, s), c + Offset(s, -s), 2.dp.toPx(), cap = StrokeCap.Round)
                    }
                }
            }
        }
    }
}

/**
 * Lays out the icon and title inside the sticker background, beside each other when the widest
 * word fits, otherwise stacked.
 */
@Composable
private fun OfferFace(offer: CardOffer, title: String, fill: Color, maxWidth: Dp, fontScale: Float) {
    val padDp = 10.dp
    // The gremlin has no dismiss button at its corner, so it gets a narrower end padding.
    val endPad = if (offer is CardOffer.Gremlin) 10.dp else 16.dp
    val textStyle = SelmelioType.body(cardOfferLabelSp(fontScale), FontWeight.Black)
    val textMeasurer = rememberTextMeasurer()
    val textDensity = LocalDensity.current
    // Width of the longest single word of the title.
    val widest = remember(title, textStyle, textDensity) {
        // Splitting on spaces and dashes matches where the label may wrap. Pixel widths are
        // converted to dp, and a title with no words gives 0dp.
        title.split(' ', '-').filter { it.isNotEmpty() }
            .maxOfOrNull { textMeasurer.measure(it, textStyle).size.width }
            ?.let { with(textDensity) { it.toDp() } } ?: 0.dp
    }
    // Icon beside the text when the widest word still fits next to it, otherwise stacked.
    val fits = widest <= maxWidth - padDp - endPad - 17.dp
    // A zero-width space after each dash lets the title wrap there.
    val label = title.replace("-", "-\u200B")
    // The padding comes after the sticker modifier, so it insets the content inside the drawn
    // background.
    val stickerModifier = Modifier.sticker(fill, 14.dp, 2.dp, 3.dp)
        .padding(start = padDp, top = 6.dp, end = endPad, bottom = 6.dp)
    if (fits) {
        Row(
            modifier = stickerModifier,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Nudges the icon down by a fifth of the font size, read as dp. For 13sp that is
            // 2.6dp, which lines it up with the first text line.
            OfferIcon(offer, fill, Modifier.padding(top = (textStyle.fontSize.value * 0.2f).dp))
            InkText(label, textStyle)
        }
    } else {
        Column(
            modifier = stickerModifier,
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OfferIcon(offer, fill)
            InkText(label, textStyle)
        }
    }
}

@Composable
private fun OfferIcon(offer: CardOffer, fill: Color, modifier: Modifier = Modifier) {
    // u is pixels per viewBox unit, so 12 units span the 12dp canvas.
    Canvas(modifier.size(12.dp)) {
        val u = this.size.width / 12f
        when (offer) {
            CardOffer.GlowUp -> drawSparkles(this, u)
            is CardOffer.Streak -> drawPath(streakFlamePath(size.width, size.height), Ink)
            // Scaling about the origin maps the 0 to 12 path coordinates onto the canvas; the
            // streak flame is instead sized directly from the canvas.
            CardOffer.Gremlin -> scale(u, u, Offset.Zero) {
                drawPath(SvgPath.path(NEWS_SHEET), Ink)
                drawPath(SvgPath.path(NEWS_FOLD), Ink)
                drawPath(SvgPath.path(NEWS_PRINT), fill)
            }
        }
    }
}

/**
 * appear maps 0 to 0.6 and 1 to 1.0, and the result is multiplied by press. With off set, both are
 * ignored and the scale is 1, so under reduced motion the entrance shows only as a fade.
 */
fun cardOfferScale(off: Boolean, appear: Float, press: Float): Float {
    if (off) return 1f
    return (appear * 0.4f + 0.6f) * press
}
