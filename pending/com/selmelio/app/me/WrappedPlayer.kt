/*
 * Builds the full-screen recap dialog and the string helpers it relies on: test-tag constants,
 * per-period tag keys and localized period names. WrappedPlayerContent reads one RecapUi snapshot
 * and shows exactly one state, checked in a fixed order: error, loading, empty, quiet, then the
 * card recap. Tags come from the constants and from wrappedChipTag and wrappedPeriodTag, so tests
 * can find each state and each period.
 */
package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.RecapPeriod
import com.selmelio.core.rules.WrappedFacts
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

/**
 * Test tags for the player's states and buttons. They are visible to UI tests as resource ids
 * because the root Box sets testTagsAsResourceId.
 */
const val WRAPPED_AGAIN_TAG = "wrapped-again"
const val WRAPPED_CARD_TAG = "wrapped-card"
const val WRAPPED_CLOSE_TAG = "wrapped-close"
const val WRAPPED_DONE_TAG = "wrapped-done"
const val WRAPPED_ENTRY_TAG = "wrapped-entry"
const val WRAPPED_ERROR_TAG = "wrapped-error"
const val WRAPPED_LOADING_TAG = "wrapped-loading"
const val WRAPPED_QUIET_TAG = "wrapped-quiet"
const val WRAPPED_SAVE_ALL_TAG = "wrapped-save-all"
const val WRAPPED_SHARE_TAG = "wrapped-share"
const val WRAPPED_SMUDGED_TAG = "wrapped-smudged"

/**
 * Gives each period's chip a tag unique to that period, for example "wrapped-chip-0042-03" for
 * month 3 of year 42.
 */
fun wrappedChipTag(p: RecapPeriod): String = "wrapped-chip-" + wrappedPeriodKey(p)

fun wrappedPeriodTag(p: RecapPeriod): String = "wrapped-period-" + wrappedPeriodKey(p)

/**
 * Zero-pads to at least four year digits and two month digits, so year 42 gives "0042" and its
 * month 3 gives "0042-03". Year and month keys never collide because only month keys contain a
 * hyphen.
 */
private fun wrappedPeriodKey(p: RecapPeriod): String = when (p) {
    is RecapPeriod.Year -> "%04d".format(p.year)
    is RecapPeriod.Month -> "%04d-%02d".format(p.year, p.month)
}

/** Display name of a period: the year alone, or the lower-cased month name followed by the year. */
fun wrappedPeriodName(p: RecapPeriod, locale: Locale = Locale.getDefault(), short: Boolean = false): String = when (p) {
    is RecapPeriod.Year -> p.year.toString()
    is RecapPeriod.Month ->
        Month.of(p.month)
            .getDisplayName(if (short) TextStyle.SHORT_STANDALONE else TextStyle.FULL_STANDALONE, locale)
            .lowercase(locale) + " " + p.year
}

/**
 * Returns without drawing anything while ui.showing is null. Otherwise it opens a dialog whose
 * contents depend on the load state of that period.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun WrappedPlayerContent(
    ui: RecapUi,
    facts: WrappedFacts?,
    share: WrappedShareModel?,
    bitmap: suspend (RecapCard) -> ImageBitmap,
    onPick: (RecapPeriod) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    startCard: Int = 0,
) {
    // Nothing to show until a period is chosen.
    val showing = ui.showing ?: return
    // Turning off the platform default width lets the dialog fill the screen. With
    // decorFitsSystemWindows off, the content draws behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Because the dialog draws behind the system bars, the Box adds status-bar and
        // navigation-bar padding as well as the Scaffold padding.
        Scaffold { pad ->
            Box(
                Modifier.semantics { testTagsAsResourceId = true }.fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            listOf(PinkSoft.copy(alpha = 0.45f), LilacSoft.copy(alpha = 0.4f)),
                            start = Offset(0f, 0f),
                            end = Offset(900f, 1400f),
                        ),
                    )
                    .statusBarsPadding().navigationBarsPadding()
                    .padding(pad).padding(20.dp),
            ) {
                // An error is checked first, so it wins even while ui.busy is still true.
                if (ui.error) {
                    Error(wrappedPeriodName(showing), onRetry, onClose)
                    return@Box
                }
                // Shows loading whenever there are no cards yet but work is in progress or a
                // bundle is already present.
                if (ui.cards == null && (ui.busy || ui.bundle != null)) {
                    Loading(wrappedPeriodName(showing), onClose)
                    return@Box
                }
                val cards = ui.cards
                // No cards, not busy and no bundle: the empty view lets the user pick from
                // ui.periods.
                if (cards == null) {
                    Empty(wrappedPeriodName(showing), ui.periods, onPick, onClose)
                    return@Box
                }
                // Cards exist, but the cache marks the period as empty. The chooser prompt appears
                // only when other periods exist.
                if (ui.cachedEmpty) {
                    Quiet(wrappedPeriodName(showing), hasOthers = ui.periods.isNotEmpty(), onChooseAnother = { onPick(showing) }, onClose = onClose)
                    return@Box
                }
                // Opening at a later card (startCard > 0) also hides the goodbye.
                Recap(
                    period = showing,
                    cards = cards,
                    admired = facts?.lover?.name,
                    periods = ui.periods,
                    got = ui.got,
                    model = share,
                    bitmap = bitmap,
                    onPick = onPick,
                    hideGoodbye = startCard > 0,
                    startCard = startCard,
                    onClose = onClose,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
