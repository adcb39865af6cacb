/*
 * Shows one centered status line for the doodle pad: the turn notice's text if it has any,
 * otherwise the pad-full message when padFull is set, otherwise nothing. Whichever message is
 * shown fades in over 200 ms and grows slightly as it does, unless contrast is on.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.TurnNotice

@Composable
private fun StatusLine(notice: TurnNotice?, padFull: Boolean, big: Boolean, contrast: Boolean) {
    val noticeText = notice.text()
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
                    // contrast the scale stays at 1, while alpha still fades.
                    val s = if (contrast) 1f else fade.value * 0.1f + 0.9f
                    scaleX = s
                    scaleY = s
                },
            ) {
                // This checks noticeText rather than visible, so any notice text goes through
                // TurnNoticeLine and only the pad-full case falls to InkText.
                if (noticeText != null) {
                    TurnNoticeLine(notice, modifier = Modifier.fillMaxWidth(), style = TextAlign.Center)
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
