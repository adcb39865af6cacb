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
                    Quiet(wrappedPeriodName(showing), hasOthers = ui.periods.isNotEmpty(), onChooseAnother = { ui.periods.firstOrNull { it != showing }?.let(onPick) }, onClose = onClose)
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
