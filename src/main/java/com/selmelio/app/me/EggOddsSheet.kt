/*
 * Renders a sheet that lists the odds of each egg tier. EggOddsSheet walks EggTier.entries in
 * declaration order, looks up each tier's percent in EGG_ODDS and hands it to OddsRow. OddsRow
 * turns the percent into localized text and picks a name, an accessibility label and a shelf
 * colour for the tier. It then lays the pieces out as a row or a column, depending on the font
 * scale. eggOddsTag derives each row's test tag from the tier name.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.Hue
import java.text.NumberFormat

/** The egg odds as whole percents. */
internal val EGG_ODDS: Map<EggTier, Int> =
    mapOf(
        EggTier.PLAIN to 80,
        EggTier.SPECKLED to 17,
        EggTier.GOLDEN to 3,
    )

/** Semantics tag for one tier's odds row. */
internal fun eggOddsTag(tier: EggTier) = "egg-odds-${tier.name.lowercase()}"

/**
 * The odds sheet: one row per egg tier with its percent.
 */
@Composable
fun EggOddsSheet(onDismiss: () -> Unit) {
    PaperSheet(stringResource(R.string.us_odds_title), onDismiss, null, {}) {
        for (tier in EggTier.entries) {
            // getValue throws if a tier has no entry in EGG_ODDS, so every EggTier entry needs a
            // percent in that map.
            OddsRow(tier, EGG_ODDS.getValue(tier))
        }
    }
}

/**
 * One tier's row: the egg drawing, the tier name and its percent, read out as a
 * single accessibility node. At font scale > 1.3 the row is stacked vertically.
 */
@Composable
private fun OddsRow(tier: EggTier, percent: Int) {
    // The percent formatter multiplies by 100, so the whole percent is divided first: 17 becomes
    // 0.17 and prints as "17%" in an English locale, with no fraction digits, using the
    // configuration's first locale.
    val fraction =
        NumberFormat
            .getPercentInstance(LocalConfiguration.current.locales[0])
            .apply { maximumFractionDigits = 0 }
            .format(percent / 100.0)
    val nameRes =
        when (tier) {
            EggTier.PLAIN -> R.string.us_odds_plain
            EggTier.SPECKLED -> R.string.us_odds_speckled
            EggTier.GOLDEN -> R.string.us_odds_golden
        }
    val name = stringResource(nameRes)
    val labelRes =
        when (tier) {
            EggTier.PLAIN -> R.string.us_odds_plain_a11y
            EggTier.SPECKLED -> R.string.us_odds_speckled_a11y
            EggTier.GOLDEN -> R.string.us_odds_golden_a11y
        }
    // The label string receives the raw integer percent as its format argument, not the localized
    // fraction shown on screen.
    val label = stringResource(labelRes, percent)
    // The shelf colour becomes the sticker background behind the row.
    val shelf =
        when (tier) {
            EggTier.PLAIN -> Color.White
            EggTier.SPECKLED -> Color(0xFFFFE4CF)
            EggTier.GOLDEN -> Color(0xFFFFF4C8)
        }
    val egg: @Composable () -> Unit = {
        Canvas(modifier = Modifier.size(width = 40.dp, height = 44.dp)) {
            // Only the tier varies here, since the hue and ripeness are fixed for every row.
            drawEgg(hue = Hue.BUTTER, tier = tier)
        }
    }
    val nameText: @Composable (Modifier) -> Unit = { modifier ->
        InkText(
            text = name,
            style = SelmelioType.body(size = 17f, weight = FontWeight.Black),
            modifier = modifier,
        )
    }
    val percentText: @Composable () -> Unit = {
        InkText(fraction, style = SelmelioType.shout(size = 24f))
    }
    // clearAndSetSemantics replaces the semantics of the egg, name and percent children, so a
    // screen reader announces only the label and tests find the row by its tag.
    val rowModifier =
        Modifier
            .fillMaxWidth()
            .sticker(shelf, radius = 20.dp, line = 3.dp)
            .padding(12.dp)
            .clearAndSetSemantics {
                contentDescription = label
                testTag = eggOddsTag(tier)
            }
    // Large font scales stack the row so the name gets the full width.
    val bigText = LocalDensity.current.fontScale > 1.3f
    // The check is strictly greater, so a font scale of exactly 1.3 keeps the horizontal row,
    // while 1.5 stacks it.
    if (bigText) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = rowModifier) {
            egg()
            nameText(Modifier)
            percentText()
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = rowModifier,
        ) {
            egg()
            // weight(1f) gives the name all width left after the egg and percent, which pushes the
            // percent to the row's end.
            nameText(Modifier.weight(1f))
            percentText()
        }
    }
}
