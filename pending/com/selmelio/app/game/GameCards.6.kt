package com.selmelio.app.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import kotlinx.coroutines.delay

    var declined by remember { mutableStateOf(false) }
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s3),
        ) {
            // Merging lets a screen reader read the title and body text as one item.
            Row(
                Modifier.semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Column(Modifier.weight(1f)) {
                    // Both strings are formatted with the partner name; the note replaces the
                    // title in the same slot.
                    SmText(
                        text = stringResource(
                            if (declined) R.string.game_declined else R.string.game_invite_title,
                            partner,
                        ),
                        style = descriptionStyle(largeText, SmType.title),
                        color = SmColors.Ink,
                    )
                    if (!declined) {
                        SmText(
                            text = stringResource(R.string.game_invite_body, state.mode.displayName),
                            style = descriptionStyle(largeText, SmType.mono),
                            color = SmColors.Ink2,
                        )
                    }
                }
                // The buttons are removed while the note shows, so a declined invitation cannot be
                // accepted or declined again.
                if (!declined) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PrimaryPill(
                            text = stringResource(R.string.game_accept),
                            onClick = actions.onAccept,
                        )
                        GhostButton(
                            label = stringResource(R.string.game_decline),
                            onClick = actions.onDecline,
                        )
                    }
                }
            }
        }
    }
}
