/*
 * Shows the latest mood in a PaperSheet and lets the user answer with a gesture; momentLabel turns
 * the mood's timestamp into a caption relative to today. PartnerMoodCard formats that time through
 * momentLabel using the injected clock and sends each tapped gesture out through onReply. A local
 * replyInk flag links the tap handler to a LaunchedEffect, which waits and then calls onClose, so
 * the card closes itself only after a reply.
 */
package com.selmelio.app.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.PartnerMood
import com.selmelio.app.design.PaperSheet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay

/**
 * Labels a moment relative to [now]: as today, as yesterday, or by its short
 * weekday, each with the short local time in lower case.
 */
@Composable
internal fun momentLabel(
    at: Instant,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // The time uses the default locale's short style and is then lowercased, so "9:05 PM" becomes
    // "9:05 pm".
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .format(at.atZone(zone)).lowercase()
    // Both instants are converted in the same zone, so the comparison is by calendar date rather
    // than by elapsed hours: 23:50 the previous day and 00:10 now are twenty minutes apart but
    // still read as yesterday.
    val day = at.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    // Matching is by date equality, and today is checked first. Every other date falls to the
    // weekday branch, including future dates and dates a week or more old, so an eight-day-old
    // moment shows the same weekday as one from a day ago.
    return when (day) {
        today -> stringResource(R.string.mood_card_today, time)
        today.minusDays(1) -> stringResource(R.string.mood_card_yesterday, time)
        else -> {
            // The "EEE" pattern gives the default locale's abbreviated weekday, such as "Mon".
            val wd = DateTimeFormatter.ofPattern("EEE").format(at.atZone(zone))
            stringResource(R.string.mood_card_weekday, wd, time)
        }
    }
}

/**
 * A paper sheet headed with the partner's name that shows their mood, plus a
 * row of reply orbs — tap one to send a reply back. Dismissing the sheet
 * closes it. After a reply is sent, the sheet stays open briefly and then
 * closes.
 */
@Composable
fun PartnerMoodCard(
    couple: CoupleState,
    mood: PartnerMood?,
    onReply: (GestureKind) -> Unit,
    onClose: () -> Unit,
    now: () -> Instant = Instant::now,
) {
    val view = LocalView.current
    val partnerName = couple.partner.name
    // This flag starts false, and only a reply tap sets it true.
    var replyInk by remember { mutableStateOf(false) }
    // The effect is keyed on replyInk, so it runs once with false and does nothing, then restarts
    // when a tap flips the flag. Later taps set the same value, so they call onReply without
    // restarting the timer. If the card leaves composition before the delay ends, the effect is
    // cancelled and onClose is not called from here.
    LaunchedEffect(replyInk) {
        if (replyInk) {
            // Keep the sheet up for a moment after the reply before closing.
            delay(1100)
            onClose()
        }
    }
    PaperSheet("", onClose, null, {}) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = 24.dp).padding(top = 14.dp, bottom = 18.dp),
        ) {
            Text(
                text = stringResource(R.string.mood_card_header, partnerName).uppercase(),
                style = MaterialTheme.typography.bodySmall.copy(
                    letterSpacing = MaterialTheme.typography.labelMedium.letterSpacing,
                ),
                color = MaterialTheme.colorScheme.inkMid,
            )
            // With no mood, only the header and the reply orbs appear, so a reply can still be
            // sent.
            if (mood != null) {
                // The glyph crossfades when a different answer arrives.
                AnimatedContent(targetState = mood.mood, label = "ptn-mood-glyph") { m ->
                    PartnerMoodSigil(mood = m, size = 88.dp)
                }
                Text(
                    text = mood.mood.word,
                    style = MaterialTheme.typography.labelMedium.copy(fontStyle = FontStyle.Italic),
                    color = MaterialTheme.colorScheme.inkMid,
                )
                Text(
                    text = mood.mood.prose,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.inkDark,
                    textAlign = TextAlign.Center,
                )
                HairlineDivider(modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
                // Days are counted in mood.zone rather than the device zone, and now() is read
                // again on every recomposition. A null timestamp shows the unknown-time string
                // instead.
                Text(
                    text = mood.at?.let { momentLabel(it, now(), mood.zone) } ?: stringResource(R.string.mood_card_unknown_time),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.inkLow,
                )
            }
            // One reply orb per gesture; picking one sends it and closes the
            // sheet after a short hold.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(top = 10.dp),
            ) {
                // There is one orb per GestureKind constant, shown in declaration order.
                GestureKind.entries.forEach { kind ->
                    GestureOrb(kind = kind, size = 44.dp, onClick = {
                        SelmelioHaptics.tap(view)
                        onReply(kind)
                        replyInk = true
                    })
                }
            }
        }
    }
}
