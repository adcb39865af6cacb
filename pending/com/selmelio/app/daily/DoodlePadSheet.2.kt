/*
 * Renders the doodle-pad turn screen: the pad state comes in as a value and every edit goes back
 * out through onPad, so the caller owns the pad. The only state held here is the armed flag for
 * clearing. The panel reads it and changes it only through onArmedChange, and an effect disarms it
 * on a timer. Spoken feedback goes through announce, both from here when the pad fills and from
 * the panel for undo and clear. The bottom bar derives the send button's enabled state from the
 * pad and the busy flag.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.ui.Gingham
import com.selmelio.core.TurnNotice
import com.selmelio.core.rules.DoodlePad
import kotlinx.coroutines.delay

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
            toColor(4291425759L),
            toColor(4282244247L).copy(alpha = 0.18f),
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
                    .background(toColor(4291425759L).copy(alpha = 0.95f))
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
                        toColor(4294926242L),
                        canSend,
                        52.dp,
                    )
                }
            }
        }
    }
}
