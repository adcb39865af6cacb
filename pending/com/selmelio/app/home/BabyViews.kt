/*
 * Builds the home screen's baby visuals: view tags, transform sets for the hatch and lean
 * animations, and phase tracking that decides when the hatch animation plays. shownPhase snapshots
 * a kid's baby as its babyId paired with a phase. Passing an older and a newer snapshot to
 * babyHatchDue returns true only when the same baby moves from EGG to HATCHED. Composable helpers
 * turn names and notices into localized strings.
 */
package com.selmelio.app.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import com.selmelio.app.R
import com.selmelio.core.rules.BabyCard

/**
 * Tags for finding the baby views; the name tag's value alone lacks the home prefix.
 */
const val HOME_BABY_BUDDY_TAG = "homeBabyBuddy"
const val HOME_BABY_CARD_TAG = "homeBabyCard"
const val HOME_BABY_EGG_TAG = "homeBabyEgg"
const val HOME_BABY_HATCH_EGG_TAG = "homeBabyHatchEgg"
const val HOME_BABY_HATCH_PET_TAG = "homeBabyHatchPet"
const val HOME_BABY_HATCH_TAG = "homeBabyHatch"
const val HOME_BABY_LEAN_TAG = "homeBabyLean"
const val HOME_BABY_NAME_TAG = "babyName"
const val HOME_BABY_OTHER_TAG = "homeBabyOther"

/** Semantics key carrying the current [BabyTransforms] of the baby views. */
val BabyTransformKey = SemanticsPropertyKey<BabyTransforms>("BabyTransform")

/** Transforms for the hatch animation. [still] freezes it; otherwise [leaning] drives the lean while
 *  [eggGone] fades the egg and [popped] grows the baby. */
fun babyHatchTransforms(
    still: Boolean,
    leaning: Float,
    eggGone: Float,
    popped: Float,
): BabyTransforms =
    if (still) {
        // Still pose: the angle, offset and lean slots are zero. The egg and baby slots still
        // follow eggGone and popped, clamped to 0..1, so a frozen animation can still show its end
        // state.
        BabyTransforms(
            0f, 0f, 0f, 1f,
            1f - eggGone.coerceIn(0f, 1f),
            1f,
            popped.coerceIn(0f, 1f),
            0f, 0f,
        )
    } else {
        // Worked values: leaning 0 gives -30 in the first slot and zero lean; leaning 1 gives -16,
        // 10 and 1, with lean -7 degrees and dy -10. Popped 0 maps the sixth slot to 0.3 and
        // popped 1 maps it to 1.
        BabyTransforms(
            -30f + 14f * leaning,
            leaning * 10f,
            leaning.coerceIn(0f, 1f),
            1f - eggGone * 0.99f,
            1f - eggGone.coerceIn(0f, 1f),
            0.7f * popped + 0.3f,
            popped.coerceIn(0f, 1f),
            -7f * leaning + 0f,
            leaning * -10f + 0f,
        )
    }

/** No-hatch lean pose — just the baby's lean, everything else at rest. */
fun babyLeanTransforms(still: Boolean, lean: Float): BabyTransforms =
    babyHatchTransforms(still = still, leaning = lean, eggGone = 0f, popped = 0f).let {
        // Only the lean pair is taken from the hatch math, so a still pose has zero lean. Every
        // other slot is reset to its rest value.
        BabyTransforms(
            0f, 0f, 0f, 1f, 1f, 1f, 1f,
            it.leanDegrees, it.leanDy,
        )
    }

/** The phase to show for a kid — hatched dominates, then egg, then nothing. Keyed by babyId so a NEW
 *  baby isn't mistaken for progress on the old one. */
fun HomeBaby?.shownPhase(): Pair<String, BabyShownPhase>? =
    when {
        this == null -> null
        // Hatched is checked before the card, so a baby with a hatched value reports HATCHED
        // whatever its card is.
        hatched != null -> babyId to BabyShownPhase.HATCHED
        card is BabyCard.Egg -> babyId to BabyShownPhase.EGG
        else -> null
    }

/** True iff a live EGG for the SAME baby advanced to HATCHED — the one transition that should animate. */
fun babyHatchDue(old: Pair<String, BabyShownPhase>?, now: Pair<String, BabyShownPhase>?): Boolean =
    old != null && now != null && old.second == BabyShownPhase.EGG &&
        now.second == BabyShownPhase.HATCHED && old.first == now.first

/** The baby's name, or a fallback string when [babyNameOrNull] gives none. */
@Composable
fun babyDisplayName(name: String, locked: Boolean): String =
    babyNameOrNull(name, locked) ?: stringResource(R.string.baby_our_baby)

/** Render a [BabyNotice] to its text. [BabyNotice.Hatched] falls back to a generic line when the name
 *  is `null`. */
@Composable
fun babyNoticeText(notice: BabyNotice): String = when (notice) {
    is BabyNotice.Asked -> stringResource(R.string.baby_asked_notice, notice.partner)
    BabyNotice.Egg -> stringResource(R.string.baby_egg_notice)
    is BabyNotice.PartnerYes -> stringResource(R.string.baby_partner_yes, notice.partner)
    BabyNotice.MaybeLater -> stringResource(R.string.baby_maybe_later)
    is BabyNotice.Hatched -> notice.name?.let { stringResource(R.string.baby_hatched_named, it) }
        ?: stringResource(R.string.baby_hatched_plain)
    // A missing key and a failed send both show the same generic error text.
    BabyNotice.NoKey, BabyNotice.SendFailed -> stringResource(R.string.question_err_generic)
    BabyNotice.KeyMismatch -> stringResource(R.string.make_blocked_mismatch)
    is BabyNotice.Failed -> notice.text
}

/** A stable key for the card's state, keyed by kind only — never by its content. */
private fun BabyCard.key(): String = when (this) {
    // Cards that carry data map by kind alone, so changing their contents keeps the same key.
    BabyCard.Propose -> "propose"
    BabyCard.Waiting -> "waiting"
    is BabyCard.Asked -> "asked"
    is BabyCard.Egg -> "egg"
}
