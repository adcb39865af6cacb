/*
 * Renders two private card composables for a couple's "me" screen: a streak card showing the
 * current day count and remaining freezes, and a level card showing level, progress meter, XP and
 * the next unlock. Both build on the same base: a sticker background with 22.dp and 4.dp
 * arguments, 12.dp padding, and merged semantics. That merging lets a screen reader treat each
 * card as one unit instead of separate text pieces. Data comes straight from `CoupleState` and
 * `Level`; neither card holds state.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.GlowMeter
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.drawStreakFlame
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Level
import kotlin.ranges.coerceIn

@Composable
private fun StreakCard(state: CoupleState, modifier: Modifier = Modifier) {
    // `freezes` is passed twice: once as the plural quantity, which picks the grammatical form,
    // and once as the format argument, which prints the number.
    val freezes = state.streak.freezes
    // The empty merging semantics block gathers the day count and freeze text into one
    // accessibility node, without adding a description.
    Row(
        modifier = modifier
            .sticker(
                Color(0xFFFF4D3D),
                22.dp,
                4.dp,
            )
            .padding(12.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative flame; hidden from accessibility services.
        Canvas(
            Modifier
                .size(28.dp, 34.dp)
                .clearAndSetSemantics { },
        ) {
            drawStreakFlame(Color(0xFFFFD23F))
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The day count is shown as a bare integer.
            InkText(text = state.streak.days.toString(), style = SelmelioType.shout(32f))
            InkText(
                text = pluralStringResource(R.plurals.us_streak_freezes, freezes, freezes),
                style = SelmelioType.body(12f, FontWeight.Black),
            )
        }
    }
}

@Composable
private fun LevelCard(level: Level, modifier: Modifier = Modifier) {
    // Clamping keeps both the meter and its semantics in range, e.g. 1.3 becomes 1.0, so the meter
    // gets 100.0 and semantics report 1.0f; -0.2 becomes 0.0.
    val progress = level.progress.coerceIn(0.0, 1.0)
    Column(
        modifier = modifier
            .sticker(
                Color(0xFFFFD23F),
                22.dp,
                4.dp,
            )
            .padding(12.dp)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        InkText(
            text = stringResource(R.string.us_level, level.level),
            style = SelmelioType.shout(24f),
        )
        // The meter takes a percentage; the semantics report the 0..1 fraction.
        GlowMeter(
            progress * 100.0,
            Modifier
                .testTag("level-meter")
                .semantics {
                    // Uses the clamped value, so the reported current value always lies within
                    // 0f..1f.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = progress.toFloat(),
                        range = 0f..1f,
                    )
                },
            Color(0xFF2F4BFF),
        )
        // `xp` and `nextAt` are passed as two format arguments, in that order.
        InkText(
            text = stringResource(R.string.us_xp, level.xp, level.nextAt),
            style = SelmelioType.body(12f, FontWeight.Black),
        )
        // Only the level number is passed on, not the XP or progress.
        NextUnlockLine(level.level)
    }
}
