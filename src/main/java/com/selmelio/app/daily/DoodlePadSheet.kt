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
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.ui.Gingham
import com.selmelio.core.Palette
import com.selmelio.core.TurnNotice
import com.selmelio.core.rules.DoodlePad
import kotlinx.coroutines.delay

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
internal fun DoodleTool(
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
                radius = 16.dp,
                lift = 3.dp,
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


/*
 * Renders the doodle-pad turn screen: the pad state comes in as a value and every edit goes back
 * out through onPad, so the caller owns the pad. The only state held here is the armed flag for
 * clearing. The panel reads it and changes it only through onArmedChange, and an effect disarms it
 * on a timer. Spoken feedback goes through announce, both from here when the pad fills and from
 * the panel for undo and clear. The bottom bar derives the send button's enabled state from the
 * pad and the busy flag.
 */

// Lays out the gingham backdrop, the doodle panel, the status line and the send button.
@Composable
fun DoodlePadContent(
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
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val bigText = isBigText()
    val talkBack = rememberTouchExploration()
    // The remember has no key, so initialClearArmed is read only on the first composition; later
    // changes to that argument are ignored.
    var armed by remember { mutableStateOf(initialClearArmed) }

    // An armed clear disarms itself after a while, unless touch exploration is on.
    LaunchedEffect(armed) {
        // The effect restarts each time armed changes. Arming starts a 3000 ms countdown, and
        // disarming earlier cancels the pending delay. While touch exploration is on, the clear
        // stays armed until the user acts, so there is no time limit to beat.
        if (armed && !talkBack) {
            delay(3000L)
            armed = false
        }
    }

    // The text is resolved here because stringResource is composable and cannot be called inside
    // the effect's coroutine.
    val full = stringResource(R.string.turn_pad_full)
    // Keyed on isFull, so the announcement fires once each time the pad turns full, or on entry if
    // it already is, and not on every recomposition.
    LaunchedEffect(pad.isFull) {
        if (pad.isFull) {
            announce(full)
        }
    }

    val undone = stringResource(R.string.turn_undone)
    val allClear = stringResource(R.string.turn_all_clear)
    // These hold the latest arguments across recompositions; the panel receives the values as they
    // stand at this composition.
    val currentOnDismissNotice by rememberUpdatedState(onDismissNotice)
    val currentPad by rememberUpdatedState(pad)

    Box(Modifier.fillMaxSize()) {
        Gingham(
            Modifier.fillMaxSize(),
            c(4291425759L),
            c(4282244247L).copy(alpha = 0.18f),
        )
        // The safeDrawing insets keep content clear of system bars and cutouts, and imePadding
        // lifts the send bar above the keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
        ) {
            // weight(1f) gives the panel all the height left once the bottom bar is measured.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                DoodlePadPanel(
                    bigText = bigText,
                    busy = busy,
                    onClose = onClose,
                    prompt = prompt,
                    pad = pad,
                    onDismissNotice = currentOnDismissNotice,
                    onPad = onPad,
                    currentPad = currentPad,
                    animationsOff = animationsOff,
                    view = view,
                    armed = armed,
                    onArmedChange = { armed = it },
                    announce = announce,
                    undone = undone,
                    allClear = allClear,
                )
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(c(4291425759L).copy(alpha = 0.95f))
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusLine(notice, pad.isFull, bigText, animationsOff)
                val sendLabel = stringResource(R.string.turn_send_doodle)
                // For example, a sendable pad while busy gives false, so the button is disabled
                // and its label switches to the sending text.
                val canSend = pad.canSend && !busy
                // clearAndSetSemantics exposes one accessibility node in place of the button's
                // own. Its click returns false when sending is not allowed, so the action is
                // reported as not handled.
                Box(
                    Modifier.clearAndSetSemantics {
                        contentDescription = sendLabel
                        role = Role.Button
                        if (!canSend) {
                            disabled()
                        }
                        onClick(sendLabel) {
                            if (canSend) {
                                onSend()
                                true
                            } else {
                                false
                            }
                        }
                    },
                ) {
                    // Touch input reaches onSend through the button itself, gated by canSend. The
                    // test tag lets UI tests find it.
                    PillButton(
                        "\u27a4 " + stringResource(if (busy) R.string.turn_sending else R.string.turn_send),
                        onSend,
                        Modifier.testTag("doodle-send"),
                        c(4294926242L),
                        canSend,
                        52.dp,
                    )
                }
            }
        }
    }
}


/*
 * Draws a 44dp circular close button with a solid Ink-colored shadow offset 3dp down-right. When
 * disabled, the face is dimmed and taps do nothing. Accessibility semantics are replaced with a
 * single labelled button.
 */

/** 44dp close button — ink circle offset +3dp, border, ✕ glyph. */
@Composable
internal fun PadHeaderContent(enabled: Boolean, closeLabel: String, onClose: () -> Unit) {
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


/*
 * Lays out the doodle pad's eight ink swatches, highlights the pad's current ink and reports a
 * tapped index through onPick.
 */

/**
 * Indices 0 through 7 go straight to InkDot, and busy and off are forwarded unchanged.
 */
@Composable
internal fun Inks(pad: DoodlePad, busy: Boolean, width: Dp, big: Boolean, off: Boolean, onPick: (Int) -> Unit) {
    // All eight inks in a grid: 8 across when there is room, 4 across when big or narrower than 352dp.
    val perRow = if (big || width < 352.dp) 4 else 8
    // chunked(4) gives two rows, 0..3 and 4..7, while chunked(8) gives one row, so this 4dp
    // spacing only shows in the 4-across layout.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        (0..7).chunked(perRow).forEach { row ->
            // Rows of 4 keep a 4dp gap between swatches; a single row of 8 sits them flush.
            val gap = if (perRow == 8) 0.dp else 4.dp
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top) {
                // Every dot gets weight 1f, so the dots split the row width equally once the gaps
                // are taken out.
                row.forEach { i ->
                    InkDot(i, pad.ink == i, busy, off, Modifier.weight(1f), onClick = { onPick(i) })
                }
            }
        }
    }
}


/*
 * Draws one ink choice of a doodle palette as a filled circle with an offset shadow that grows
 * when selected. The selected flag drives two animations, for size and for shadow offset, while
 * busy dims the dot and blocks clicks. Touch goes through clickable and accessibility through
 * hand-set semantics, and both end in the same onClick callback. The index must be a valid
 * position in both InkNames and Palette.doodleInks.
 */

/** One selectable ink circle, announced as a radio button. */
@Composable
private fun InkDot(
    // Picks the ink name and the palette colour of this dot.
    index: Int,
    selected: Boolean,
    busy: Boolean,
    off: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The same string serves as the content description and as the accessibility click label.
    val desc = stringResource(InkNames[index])
    // Springs the size change; snaps when [off] is set.
    val sp = if (off) snap<Dp>() else spring<Dp>(
        dampingRatio = 0.7f,
        stiffness = Spring.StiffnessMediumLow,
    )
    // Size goes from 32 dp to 38 dp when selected, which stays inside the 44 dp-high box. Size and
    // shadow share one spec, so they move together.
    val size by animateDpAsState(
        if (selected) 38.dp else 32.dp, sp, label = "ink")
    // The shadow offset is 0 dp when unselected, so the shadow circle sits fully hidden under the
    // ink circle and shows only once selected.
    val shadow by animateDpAsState(
        if (selected) 2.dp else 0.dp, sp, label = "inkShadow")

    // Centre alignment stacks both circles, and the shadow's offset then moves it right and down
    // by the shadow value.
    Box(
        modifier
            .height(44.dp)
            .graphicsLayer { alpha = if (busy) 0.5f else 1f }
            .testTag("doodle-ink-$index")
            // Replaces the children's semantics with one radio-button description.
            .clearAndSetSemantics {
                contentDescription = desc
                role = Role.RadioButton
                this.selected = selected
                // This matches the enabled = !busy flag on clickable, so accessibility services
                // also see a busy dot as inactive.
                if (busy) disabled()
                // The action's return value reports whether the click was handled. It is true only
                // when not busy, so a busy dot reports failure instead of silently accepting the
                // action.
                onClick(label = desc) {
                    if (!busy) onClick()
                    !busy
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !busy,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Offset shadow circle behind the ink circle.
        Box(
            Modifier
                .offset(shadow, shadow)
                .size(size)
                .background(Ink, CircleShape)
        )
        // This circle is drawn after the shadow and so sits on top of it, with its 3 dp border
        // drawn within the same size.
        Box(
            Modifier
                .size(size)
                .background(c(Palette.doodleInks[index]), CircleShape)
                .border(3.dp, Ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only a selected dot gets a 10 dp white centre mark with a 2 dp border.
            if (selected) Box(
                Modifier.size(10.dp).background(Color.White, CircleShape)
                    .border(2.dp, Ink, CircleShape))
        }
    }
}


/*
 * Shows one centered status line for the doodle pad: the turn notice's text if it has any,
 * otherwise the pad-full message when padFull is set, otherwise nothing. Whichever message is
 * shown fades in over 200 ms and grows slightly as it does, unless animations are off.
 */

@Composable
private fun StatusLine(notice: TurnNotice?, padFull: Boolean, big: Boolean, animationsOff: Boolean) {
    val noticeText = text(notice)
    val padFullMsg = stringResource(R.string.turn_pad_full)
    // The notice text takes priority, so the pad-full message appears only while noticeText is
    // null.
    val visible = noticeText ?: if (padFull) padFullMsg else null
    // Unless big is set, the 26 dp minimum height reserves the row even when no message is
    // visible.
    Box(
        Modifier.fillMaxWidth().heightIn(min = if (big) 0.dp else 26.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (visible != null) {
            // Fade and grow in again whenever the shown message changes
            val fade = remember(visible) { Animatable(0f) }
            // Keyed on visible, so a changed message gets a fresh Animatable at 0 and the fade
            // restarts.
            LaunchedEffect(visible) {
                fade.animateTo(1f, tween(200))
            }
            Box(
                Modifier.graphicsLayer {
                    alpha = fade.value
                    // At fade 0 the scale is 0.9, at 0.5 it is 0.95, and at 1 it is 1. With
                    // animations off the scale stays at 1, while alpha still fades.
                    val s = if (animationsOff) 1f else fade.value * 0.1f + 0.9f
                    scaleX = s
                    scaleY = s
                },
            ) {
                // This checks noticeText rather than visible, so any notice text goes through
                // TurnNoticeLine and only the pad-full case falls to InkText.
                if (noticeText != null) {
                    TurnNoticeLine(notice, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
                } else {
                    // The semantics give accessibility services the plain resource string as the
                    // content description.
                    InkText(
                        text = handLine(padFullMsg),
                        style = SelmelioType.hand(20f)
                            .copy(textAlign = TextAlign.Center),
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = padFullMsg },
                    )
                }
            }
        }
    }
}
