/*
 * Supports the daily turn card: it checks a typed word and names its problem, decides whether the
 * card appears, maps notices and prompts to localized strings, and draws a notice line and a
 * format chip. Word checks run through graphemeCount, so length counts visible characters, not
 * UTF-16 units. Notice text goes from text(notice) through handLine into InkText, and the
 * unaltered string becomes the accessibility description. The composables read resources and
 * density, so they must be called from composition.
 */
package com.selmelio.app.daily

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.TurnNotice
import com.selmelio.core.TurnUi
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.rules.TurnWord
import java.text.BreakIterator

const val TURN_CARD_TAG = "turn-card"
const val TURN_REVEAL_THEIRS_TAG = "turn-reveal-theirs"
const val TURN_WAIT_LOCK_TAG = "turn-wait-lock"

/**
 * Compared against graphemeCount, not String.length, so a word of 24 multi-codepoint emoji is
 * still within the cap.
 */
private const val MAX_GRAPHEMES = 24

private val Ink: Color get() = Color(0xFF2B1236)

private fun c(v: Long): Color = Color(v)

/** Semantics key carrying a fill color as an ARGB long. */
val TurnFillKey = SemanticsPropertyKey<Long>("TurnFill")

/**
 * Delegated accessor that writes TurnFillKey inside a semantics block, so a fill color can be set
 * there as an ARGB long.
 */
private var SemanticsPropertyReceiver.turnFill: Long by TurnFillKey

/**
 * Counts user-perceived characters, so an emoji built from several codepoints
 * joined by zero-width joiners counts once instead of [String.length] times.
 */
internal fun graphemeCount(text: String): Int {
    val breaks = BreakIterator.getCharacterInstance()
    breaks.setText(text)
    // first() starts at boundary 0, and each next() moves to the following boundary, so the loop
    // counts clusters; empty text gives 0 because the first next() is already DONE.
    breaks.first()
    var count = 0
    while (breaks.next() != BreakIterator.DONE) count++
    return count
}

internal fun turnWordProblem(text: String): TurnWordProblem? {
    val trimmed = text.trim()
    // Blank input and accepted words give no problem. A refused word is then checked for spaces,
    // then length, with Letters as the catch-all, so "ab c" gives Space even if it is also too
    // long.
    if (trimmed.isEmpty() || TurnWord.isValid(trimmed)) return null
    // Spaces get their own problem so the user is told why the word is refused.
    if (trimmed.any { it.isWhitespace() }) return TurnWordProblem.Space
    if (graphemeCount(trimmed) > MAX_GRAPHEMES) return TurnWordProblem.Long
    return TurnWordProblem.Letters
}

/** The card shows only for a real (non-practice) couple with a partner bond while turns are available. */
internal fun turnCardShown(couple: CoupleState?, partnerBond: Boolean, ui: TurnUi): Boolean =
    couple != null && !couple.practice && partnerBond && !ui.unavailable

/** CONFIRM exists from Android 11; older versions fall back to a context click. */
internal fun View.confirmHaptic() {
    // CONFIRM needs API level 30 (R), and both branches feed the same call.
    val kind = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.CONFIRM
    } else {
        HapticFeedbackConstants.CONTEXT_CLICK
    }
    performHapticFeedback(kind)
}

/**
 * True at a font scale of 1.3 or more, so the default scale of 1.0 gives false.
 */
@Composable
internal fun isBigText(): Boolean = LocalDensity.current.fontScale >= 1.3f

@Composable
internal fun text(notice: TurnNotice?): String? = when (notice) {
    // A null notice maps to null, so TurnNoticeLine draws nothing; NoKey and Failed share one
    // message.
    null -> null
    TurnNotice.Locked -> stringResource(R.string.turn_err_locked)
    TurnNotice.Closed -> stringResource(R.string.turn_err_closed)
    TurnNotice.NoKey, TurnNotice.Failed -> stringResource(R.string.turn_err_failed)
}

/** Swaps the typographic apostrophe for a plain ' in hand-drawn lines. */
internal fun handLine(text: String): String = text.replace('’', '\'')

@Composable
internal fun turnPrompt(day: TurnDay?): String? {
    if (day == null) return null
    val format = day.turnFormat ?: return null
    // A null day or a missing format gives null, while a known format always yields some text.
    return TurnPromptTexts.text(format, day.promptId)
        // Unknown prompt ids fall back to an update notice.
        ?: stringResource(R.string.turn_update)
}

@Composable
internal fun TurnNoticeLine(
    notice: TurnNotice?,
    modifier: Modifier = Modifier,
    size: Float = 20f,
    align: TextAlign = TextAlign.Start,
) {
    // Nothing is composed when there is no notice. The drawn text goes through handLine, but the
    // semantics description keeps the original string, and the polite live region announces a new
    // notice without interrupting.
    val text = text(notice) ?: return
    val ink = handLine(text)
    InkText(
        text = ink,
        style = SelmelioType.hand(size).copy(
            color = c(0xFFFF4D3D),
            textAlign = align,
        ),
        modifier = modifier
            .semantics { liveRegion = LiveRegionMode.Polite; contentDescription = text }
            .testTag("turn-notice"),
    )
}

@Composable
internal fun TurnFormatChip(format: TurnFormat, modifier: Modifier = Modifier) {
    // Each format pairs its label with an ARGB fill that c converts, and the exhaustive when
    // forces a branch for any new TurnFormat.
    val (label, ink) = when (format) {
        TurnFormat.WORD -> stringResource(R.string.turn_chip_word) to 0xFFC8D2FFL
        TurnFormat.DARE -> stringResource(R.string.turn_chip_dare) to 0xFFFFE4CFL
        TurnFormat.DOODLE -> stringResource(R.string.turn_chip_doodle) to 0xFFC9F5DFL
    }
    TurnCapsule(label, c(ink), 13f, modifier, -4f)
}
