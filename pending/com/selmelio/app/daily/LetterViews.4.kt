package com.selmelio.app.daily

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Chevron
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Letter

/** The row subtitle. */
    practice: Boolean,
): String = when {
    // Waiting letters outrank every other state. The earliest waitingUntilMillis is shown, and the
    // rest are counted: with three waiting, the "more" string gets that earliest time and 2. minBy
    // cannot meet an empty list here because of the isNotEmpty guard.
    waiting.isNotEmpty() -> {
        val next = waiting.minBy { it.waitingUntilMillis }
        if (waiting.size == 1) subtitle(R.string.letters_subtitle_waiting, next.waitingUntilMillis)
        else subtitle(R.string.letters_subtitle_waiting_more, next.waitingUntilMillis, waiting.size - 1)
    }
    // The practice case must come before the plain hasNew case, or it would never match.
    // Unreachable is only shown when nothing is waiting and nothing is new.
    hasNew && practice -> text(R.string.letters_subtitle_new_practice)
    hasNew -> text(R.string.letters_subtitle_new, partner)
    unreachable -> text(R.string.letters_subtitle_unreachable)
    else -> text(R.string.letters_subtitle_empty)
}
                    fillColor = Color(0xFFFFD23F))
            }
        }
        if (hasNew && !stacks) {
            Chip(stringResource(R.string.letters_new),
                fillColor = Color(0xFFFFD23F))