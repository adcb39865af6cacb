/*
 * Shared Compose pieces for the sign-in screens: a scrolling page frame, a heading, a text button,
 * a single-line field, an inline error line, and two helpers. A page wraps its content in
 * SignInPage, then places Title, InkField, ErrorLine and TextAction inside it. messageText turns a
 * Message into the nullable string that ErrorLine expects, where null means no error is shown.
 * TextAction and ErrorLine both check rememberAnimationsOff, so they snap instead of tweening when
 * motion is reduced. looksLikeEmail is plain logic that needs no composition.
 */
package com.selmelio.app.signin

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.ui.Gingham

/** A centered, width-capped, scrollable column shared by fullscreen sign-in pages. */
@Composable
internal fun SignInPage(top: Dp = 34.dp, gap: Dp = 18.dp, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn first, so it sits under everything else, and outside the inset padding, so the
        // pattern reaches the screen edges behind the system bars.
        Gingham()
        // The safeDrawing padding keeps content clear of bars and cutouts, and imePadding lifts it
        // above the soft keyboard so focused fields stay visible.
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so on a phone the column fills the width and on a
            // wide screen it stops at 440dp, centred by the parent's TopCenter alignment. The
            // padding follows verticalScroll, so the margins scroll with the content.
            Column(
                modifier =
                    Modifier.widthIn(max = 440.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 22.dp, top = top, end = 22.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Children are emitted straight into the Column, so each one gets the gap and
                // is centred horizontally.
                content()
            }
        }
    }
}

/* ---------------------------------- Small parts -------------------------------------- */

/** The voice line: a big heading plus an optional subline. */
@Composable
internal fun Title(title: String, sub: String? = null) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading semantics let screen-reader users jump straight to the page title.
        InkText(
            title,
            SelmelioType.shout(34f).copy(textAlign = TextAlign.Center),
            modifier = Modifier.semantics { heading() },
        )
        // With no subline, nothing else is emitted, so the 8dp gap never appears.
        if (sub != null) {
            InkText(
                sub,
                SelmelioType.body(17f, FontWeight.Black).copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/** A borderless, text(+icon) affordance used for secondary actions and back-links. */
@Composable
internal fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    description: String = text,
    @DrawableRes iconId: Int? = null,
) {
    // The same interaction source is passed to clickable, so pressed tracks real touches. Because
    // indication is null, the shrink is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reduceMotion = rememberAnimationsOff()
    // Pressing targets 0.96 over 120ms and release returns to 1. With animations off, the target
    // stays 1 and snap applies, so nothing moves.
    val scale by
        animateFloatAsState(
            targetValue = if (pressed && !reduceMotion) 0.96f else 1f,
            animationSpec = if (reduceMotion) snap() else tween(durationMillis = 120),
            label = "press",
        )
    Box(
        modifier =
            modifier
                // Reserve a comfortable tap slop even when the text itself is short, so the
                // affordance stays easy to hit with a finger.
                .heightIn(min = 48.dp)
                .graphicsLayer {
                    // Scaling in a graphics layer leaves the measured size untouched, so
                    // neighbours don't shift during a press. The disabled look at 0.55 alpha
                    // matches the enabled flag that clickable receives.
                    scaleX = scale
                    scaleY = scale
                    alpha = if (enabled) 1f else 0.55f
                }
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { contentDescription = description }
                .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative. Clearing its semantics leaves the Box's description as the
            // only thing a screen reader announces.
            if (iconId != null) {
                Image(
                    painter = painterResource(iconId),
                    contentDescription = null,
                    modifier = Modifier.clearAndSetSemantics {},
                )
            }
            InkText(text, SelmelioType.body(16f, FontWeight.Black).copy(textAlign = TextAlign.Center))
        }
    }
}

/**
 * An ink-stamped text field on a white sticker, showing [placeholder] while empty. [minHeight]
 * is a minimum touch-target height rather than a fixed one.
 */
@Composable
internal fun InkField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    description: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    minHeight: Dp = 56.dp,
    radius: Dp = 18.dp,
    enabled: Boolean = true,
) {
    // The same ink colour draws the cursor and, at 45% alpha, the placeholder, so the two match
    // the field's text.
    val ink = Color(0xFF2B1236)
    val inputStyle = SelmelioType.body(18f, FontWeight.ExtraBold)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            modifier
                .fillMaxWidth()
                .sticker(fill = Color.White, radius = radius)
                // A minimum, not a fixed height.
                .heightIn(min = minHeight)
                .semantics { contentDescription = description },
        enabled = enabled,
        textStyle = inputStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(ink),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.heightIn(min = minHeight).padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same Box as the input and is drawn before it, so the
                // cursor lands on top. It vanishes at the first typed character because value is
                // no longer empty.
                if (value.isEmpty()) {
                    InkText(
                        placeholder,
                        inputStyle.copy(color = ink.copy(alpha = 0.45f)),
                    )
                }
                inner()
            }
        },
    )
}

/**
 * Null maps to null. Res is resolved with stringResource, which is why this function must run in
 * composition and follows the current locale. Text passes through unchanged.
 */
@Composable
internal fun messageText(message: Message?): String? =
    when (message) {
        null -> null
        is Message.Res -> stringResource(message.id)
        is Message.Text -> message.text
    }

/**
 * The inline error line. It reserves a minimum height so the layout doesn't jump when the
 * message appears, and fades in (snapping instead when animations are off).
 */
@Composable
internal fun ErrorLine(text: String?) {
    // The target alpha is 0 for null and 1 for text. The InkText is removed as soon as text is
    // null, so only the fade-in is visible and hiding is immediate.
    val alpha by
        animateFloatAsState(
            targetValue = if (text == null) 0f else 1f,
            animationSpec = if (rememberAnimationsOff()) snap() else tween(durationMillis = 150),
            label = "err",
        )
    // The 40dp minimum is reserved whether or not an error shows, so fields below keep their
    // position.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 40.dp)
                .graphicsLayer { this.alpha = alpha }
                // Only a visible error is announced; the empty slot stays silent. The live
                // region makes screen readers read a freshly-appearing error.
                .then(if (text != null) {
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                } else {
                    Modifier.clearAndSetSemantics {}
                }),
        contentAlignment = Alignment.Center,
    ) {
        if (text != null) {
            InkText(
                text,
                SelmelioType.body(15f, FontWeight.Black)
                    .copy(color = Color(0xFFFF4D3D), textAlign = TextAlign.Center),
            )
        }
    }
}

/** A simple, deliberately lenient email check. */
internal fun looksLikeEmail(raw: String): Boolean {
    val email = raw.trim().lowercase()
    val at = email.split("@")
    return at.size == 2 && at[0].isNotEmpty() && at[1].contains(".") &&
        !at[1].startsWith(".") && !at[1].endsWith(".")
}
