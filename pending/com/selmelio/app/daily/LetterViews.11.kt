/*
 * Renders two kinds of tappable letter rows in a shared LetterRowShell: sealed letters the user
 * wrote, with an open count, and opened or unread letters, with a text preview. Each row builds
 * its spoken description from string resources and replaces the row's child semantics with it,
 * plus a Button role and a labelled click action. A ripple-free clickable shares its interaction
 * source with pressScale, whose value is applied through graphicsLayer, so presses shrink the row.
 * The same onTap runs from touch and from the accessibility action.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Letter

/** "Sealed" row in Mine — meta: open count, partner: "to", date: when written. */
@Composable
private fun MineRow(letter: Letter, partner: String, onTap: () -> Unit) {
    // Computed once so the spoken description and the visible chip show the same count.
    val opens = opensOf(letter)
    val desc = stringResource(R.string.letters_a11y_mine, partner, opens)
    val hint = stringResource(R.string.letters_a11y_mine_hint)
    // MineRow looks up the animations-off setting itself, while OpenedRow receives it as the off
    // parameter.
    val reduce = rememberAnimationsOff()
    // Remembered so press state survives recomposition; a new source each time would break the
    // scale feedback.
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, pressedScale = 0.98f, reduceMotion = reduce)
    LetterRowShell(
        fill = Color(0xFFFFD9E6),
        outline = Color(0xFFFFD9E6),
        dim = 0f,
        heading = stringResource(R.string.letters_to, partner),
        body = writtenOf(letter),
        // Explicit Button role and a named tap action for accessibility.
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the heading, body and chip from accessibility
                // services, so desc must carry everything that is read aloud.
                contentDescription = desc
                role = Role.Button
                // Returning true reports the action as handled.
                onClick(hint) { onTap(); true }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = null,
                onClick = onTap
            ),
        highlighted = true
    ) {
        Chip(text = opens, containerColor = Color.White, soft = true)
    }
}

/** "Read" / "New" row in From them — meta: time (read) or NEW badge (unread). */
@Composable
private fun OpenedRow(
    letter: Letter,
    partner: String,
    mine: Boolean,
    fresh: Boolean,
    off: Boolean,
    onTap: () -> Unit
) {
    val stamp = openedDay(letter)
    val desc = stringResource(
        if (fresh) {
            if (mine) R.string.letters_a11y_opened_new_to
            else R.string.letters_a11y_opened_new_from
        } else if (mine) R.string.letters_a11y_opened_to
        else R.string.letters_a11y_opened_from,
        partner,
        stamp
    )
    val hint = stringResource(R.string.letters_a11y_opened_hint)
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, pressedScale = 0.98f, reduceMotion = off)
    // Preview: the locked text for locked letters, otherwise the first non-blank line
    // of the letter text, falling back to a generic label.
    val preview = when {
        // Checked first, so a locked letter never previews its text even when content is present.
        // Otherwise "\n  Hi there \nmore" previews as "Hi there", and null content or only blank
        // lines fall back to the generic label.
        letter.isLocked -> stringResource(R.string.letters_locked_preview)
        else -> letter.content?.text
            ?.lineSequence()
            ?.firstOrNull { it.isNotBlank() }
            ?.trim()
            ?: stringResource(R.string.letters_a_letter)
    }
    // Unread rows get the stronger fill and dim 0, read rows dim 1; the outline colour is the same
    // either way.
    LetterRowShell(
        fill = if (fresh) Color(0xFFFFF4C8) else Color(0xFFFFFBEA),
        outline = Color(0xFFFFFBEA),
        dim = if (fresh) 0f else 1f,
        heading = stringResource(if (mine) R.string.letters_to else R.string.letters_from, partner),
        body = preview,
        // Explicit Button role and a named tap action for accessibility.
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                contentDescription = desc
                role = Role.Button
                onClick(hint) { onTap(); true }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = null,
                onClick = onTap
            ),
        highlighted = false
    ) {
        // Unread rows show the NEW chip in place of the stamp, so the day appears only in the
        // spoken description.
        if (fresh) {
            Chip(
                text = stringResource(R.string.letters_new),
                containerColor = Color(0xFFFFD23F)
            )
        } else {
            val style = SelmelioType.body(12f)
            // Draws the stamp at 60% of the body style's own colour alpha.
            InkText(stamp, style.copy(color = style.color.copy(alpha = 0.6f)))
        }
    }
}
