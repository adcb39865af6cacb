/*
 * Shows the doodle pad in a full-width dialog and defines the sticker-style tool buttons,
 * accessibility helpers and shared constants that the pad screen uses. DoodlePadSheet only
 * supplies the window: it passes its state and callbacks unchanged to DoodlePadContent. DoodleTool
 * pairs visual press feedback with replaced screen-reader semantics, so both paths reach the same
 * onClick only while enabled.
 */
package com.selmelio.app.daily

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.TurnNotice
import com.selmelio.core.rules.DoodlePad

/**
 * The caller owns pad state and receives edits through onPad; initialClearArmed defaults to false
 * and is forwarded as given.
 */
@Composable
fun DoodlePadSheet(
    pad: DoodlePad,
    onPad: (DoodlePad) -> Unit,
    prompt: String?,
    busy: Boolean,
    notice: TurnNotice?,
    onSend: () -> Unit,
    onClose: () -> Unit,
    onDismissNotice: () -> Unit,
    announce: (String) -> Unit,
    initialClearArmed: Boolean = false,
) {
    // While busy is true, back or dismiss requests are ignored, and outside taps never dismiss, so
    // onClose is reached only from an idle sheet.
    Dialog(
        onDismissRequest = { if (!busy) onClose() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DoodlePadContent(
            pad = pad,
            onPad = onPad,
            prompt = prompt,
            busy = busy,
            notice = notice,
            onSend = onSend,
            onClose = onClose,
            onDismissNotice = onDismissNotice,
            announce = announce,
            initialClearArmed = initialClearArmed,
        )
    }
}

@Composable
private fun DoodleTool(
    text: String,
    spoken: String,
    fill: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
) {
    val reduceMotion = rememberAnimationsOff()
    val interaction = remember { MutableInteractionSource() }
    // pressed is read inside the graphicsLayer block, so a press change updates only the layer
    // properties and does not rebuild the Box.
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier = modifier
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .graphicsLayer {
                val isPressed = pressed
                // The disabled state wins over pressing: a disabled button stays at 0.45 alpha. An
                // enabled, pressed button under reduced motion dims to 0.7 instead of shrinking.
                alpha = when {
                    !enabled -> 0.45f
                    isPressed && reduceMotion -> 0.7f
                    else -> 1f
                }
                // Shrink slightly while pressed, unless animations are turned off.
                val s = if (isPressed && !reduceMotion && enabled) 0.96f else 1f
                // At 0.96 a 46dp-tall button draws at about 44.2dp, while its layout size and
                // touch area stay unchanged.
                scaleX = s
                scaleY = s
            }
            .heightIn(min = 46.dp)
            .sticker(
                fill = if (enabled) fill else c(0xFFD9CDD3).copy(alpha = 0.45f),
                cornerRadius = 16.dp,
                shadowOffset = 3.dp,
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the visible text from semantics, so screen readers
                // hear only spoken.
                contentDescription = spoken
                role = Role.Button
                if (!enabled) disabled()
                // The accessibility click reports true only when it actually ran onClick, and
                // false when disabled.
                onClick(label = spoken) { if (enabled) { onClick(); true } else false }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        InkText(
            text = text,
            style = SelmelioType.body(16f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
}

@Composable
private fun rememberTouchExploration(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the flag is read once per context and will not follow a later TalkBack
    // toggle while this stays composed.
    return remember(context) {
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
            ?.isTouchExplorationEnabled == true
    }
}

/**
 * Tags for Modifier.testTag lookups. Renaming a value breaks any lookup that uses the old string.
 */
const val PAD_CANVAS_TAG = "doodle-canvas"
const val PAD_SEND_TAG = "doodle-send"

// String resources naming each of the eight inks.
private val InkNames = listOf(
    R.string.turn_ink_0,
    R.string.turn_ink_1,
    R.string.turn_ink_2,
    R.string.turn_ink_3,
    R.string.turn_ink_4,
    R.string.turn_ink_5,
    R.string.turn_ink_6,
    R.string.turn_ink_7,
)

/**
 * Color is an inline value class, so this getter costs no allocation.
 */
private val Ink get() = Color(0xFF2B1236)

/**
 * Shorthand for ARGB Long literals; the disabled fill above is then given 0.45 alpha with copy.
 */
private fun c(v: Long) = Color(v)
