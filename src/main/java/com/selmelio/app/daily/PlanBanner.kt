/*
 * Turns a plan notice into the banner text shown over the planner and the jar, and into the
 * spoken text for the notice strip.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R

/**
 * The banner text for a plan notice, or null when there is none. A [PlanNotice.Server] shows its
 * text as sent, and a blank one falls back to the generic error.
 */
@Composable
fun planBanner(notice: PlanNotice?): String? = when (notice) {
    null -> null
    PlanNotice.NoKey -> stringResource(R.string.make_blocked_nokey)
    PlanNotice.PracticeOnly -> stringResource(R.string.practice_only_notice)
    PlanNotice.Full -> stringResource(R.string.plans_full)
    is PlanNotice.Server -> notice.text.ifBlank { stringResource(R.string.question_err_generic) }
}

/** The spoken text for the notice strip: only the practice-only state has one. */
@Composable
fun planSpoken(notice: PlanNotice?): String? =
    if (notice == PlanNotice.PracticeOnly) stringResource(R.string.practice_only_a11y) else null
