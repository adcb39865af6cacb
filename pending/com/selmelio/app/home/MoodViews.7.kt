/*
 * Draws the partner's mood as a tilted, lifted sticker card that reads as locked until the mood is
 * an open check. The open check's vibe supplies the tint, emoji and label, and its note supplies
 * the caption. Scale combines a one-shot spring pop keyed on the mood with a press factor driven
 * by the bubble's own interaction source. Semantics are replaced by a single button description,
 * so screen readers hear one summary instead of each child text.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.selmelio.app.R
import com.selmelio.app.daily.PartnerMood
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label

/**
 * Partner's mood card: a tilted sticker with the partner's vibe emoji, label and note, or a
 * locked state while the mood is not open. Pops in with a spring scale once per [mood] unless
 * animations are off; a tap gives haptic feedback and calls [onClick].
 */
@Composable
fun PartnerMoodBubble(
    mood: PartnerMood,
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When true, the pop starts at 1f and the effect below never animates, so the card appears at
    // full size at once.
    val reduce = rememberAnimationsOff()
    val view = LocalView.current

    // Own source so the press scale follows presses on this bubble only.
    val source = remember { MutableInteractionSource() }
    // Multiplied with the pop in the graphics layer: a press during the first frame of the pop
    // gives 0.9 × 0.97 = 0.873.
    val press = pressScale(source, 0.97f, reduce)

    // One-shot pop, restarted when the mood object changes (Locked vs Open, or a different open).
    val pop = remember(mood) { Animatable(if (reduce) 1f else 0.9f) }
    // Keyed on the same mood as the Animatable, so a new mood cancels any running spring and
    // starts again from a fresh 0.9.
    LaunchedEffect(mood) {
        if (!reduce) pop.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
    }

    // Null for every non-open mood; all later branches treat null as the locked state.
    val open = mood as? PartnerMood.Open
    val a11y = if (open == null) {
        stringResource(R.string.mood_card_locked_a11y)
    } else if (!open.check.note.isNullOrBlank()) {
        // The non-null assertion rests on the blank check in the condition just above.
        stringResource(R.string.mood_card_a11y_note, name, open.check.vibe.label, open.check.note!!)
    } else {
        stringResource(R.string.mood_card_a11y, name, open.check.vibe.label)
    }
    // Used only as the label of the semantic click action, not shown on screen.
    val hint = stringResource(R.string.mood_card_hint)

    // The raised z-index paints the lifted bubble over siblings it overlaps after moving up.
    Box(Modifier.fillMaxWidth().zIndex(1f), contentAlignment = Alignment.Center) {
        Row(
            modifier = modifier
                .widthIn(max = 320.dp)
                // Lift the bubble 30dp upward; the reported height shrinks by the same amount.
                .layout { m, constraints ->
                    val placeable = m.measure(constraints)
                    val lift = 30.dp.roundToPx()
                    // Example at density 3: a 120px tall row lifts by 90px and reports 30px; a row
                    // shorter than the lift reports 0 rather than a negative height.
                    layout(placeable.width, (placeable.height - lift).coerceAtLeast(0)) {
                        placeable.placeRelative(0, -lift)
                    }
                }
                .graphicsLayer { scaleX = pop.value * press; scaleY = pop.value * press }
                .rotate(-1.5f)
                .testTag("partner_mood_bubble")
                .clearAndSetSemantics {
                    // Child texts are cleared, so this string is the whole spoken content.
                    contentDescription = a11y
                    role = Role.Button
                    // Returning true reports the action as handled; this path calls onClick
                    // without the haptic tick.
                    onClick(label = hint) { onClick(); true }
                }
                .clickable(source, null) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                }
                .sticker(open?.check?.vibe?.tint ?: Color(0xFFD9CDD3), 20.dp, 3.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fallback glyph shown in the locked state, at size 28.
            Emoji(open?.check?.vibe?.emoji ?: "\uD83D\uDD12", 28)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f, fill = false),
            ) {
                InkText(
                    text = open?.check?.vibe?.label ?: stringResource(R.string.chat_vibe_locked),
                    style = SelmelioType.body(15f, FontWeight.Black),
                )
                // Locked second line uses the same ink colour with alpha set to 0.6.
                if (open == null) {
                    val style = SelmelioType.body(12f, FontWeight.Black)
                    InkText(
                        text = stringResource(R.string.vibe_locked_line),
                        style = style.copy(color = style.color.copy(alpha = 0.6f)),
                    )
                } else if (!open.check.note.isNullOrBlank()) {
                    // Caption only when there is one.
                    InkText(
                        text = open.check.note!!, style = SelmelioType.hand(19f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
