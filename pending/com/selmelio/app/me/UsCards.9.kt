/*
 * Renders a titled, horizontally scrolling shelf of recap cards and reports a tapped card's period
 * through onOpen. Year cards come first, then month cards. Each card takes its fill from its
 * position and builds its visible and spoken text from the RecapPeriod and the current locale.
 * Each card shrinks or grows while pressed, through pillPressMotion, and that function also
 * receives the animations-off flag. Accessibility services see each card as a single button whose
 * description and click action stand in for its inner texts.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.pillPressMotion
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.RecapPeriod
import java.time.Month
import java.time.format.TextStyle

/**
 * Card fills are picked by card index modulo this list's size, so adding or removing an entry
 * changes which fill each card gets.
 */
private val SHELF_FILLS = listOf(0xFF8F5CFFL, 0xFFFF9A9EL, 0xFF2FC5A0L)

/**
 * The Us shelf's Wrapped entry: a horizontally scrolling row of year and month
 * cards. Each card is its own a11y button that opens its recap.
 */
@Composable
fun WrappedShelf(
    years: List<RecapPeriod>,
    months: List<RecapPeriod>,
    onOpen: (RecapPeriod) -> Unit,
) {
    // Year cards always precede month cards, so the first month card's fill index continues from
    // the number of years, not from zero.
    val cards = years + months
    // With no periods at all the function emits nothing, not even the heading, so the shelf takes
    // no space.
    if (cards.isEmpty()) return
    val reduceMotion = rememberAnimationsOff()
    // The platform locale drives both wrappedPeriodName and the short month names below, so
    // visible and spoken labels follow the same locale.
    val locale = LocalLocale.current.platformLocale
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("wrapped-entry"),
    ) {
        InkText(
            stringResource(R.string.wrapped_shelf_title),
            SelmelioType.body(17f, FontWeight.Black),
            Modifier.semantics { heading() },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 2.dp, vertical = 3.dp),
        ) {
            cards.forEachIndexed { index, period ->
                val fill = SHELF_FILLS[index % SHELF_FILLS.size]
                val accent = Color(fill)
                // Light ink on the one dark fill, dark ink on the rest.
                val ink = if (fill == 0xFF2F4BFFL) {
                    Color(0xFFFFF4F8)
                } else {
                    Color(0xFF2B1236)
                }
                val year = period is RecapPeriod.Year
                val label = wrappedPeriodName(period, locale)
                val cardA11y = if (period is RecapPeriod.Month) {
                    stringResource(
                        R.string.wrapped_month_a11y,
                        label.substringBeforeLast(' '),
                        period.year,
                    )
                } else {
                    stringResource(R.string.wrapped_year_a11y, label)
                }
                // This text becomes the label of the accessibility click action, worded
                // differently for year and month cards.
                val playsText = stringResource(
                    if (year) R.string.wrapped_plays_year else R.string.wrapped_plays_month,
                )
                // Each card remembers its own interaction source, so pressing one card scales only
                // that card.
                val cardInteraction = remember { MutableInteractionSource() }
                val pressed by cardInteraction.collectIsPressedAsState()
                // The scale is applied in graphicsLayer, which changes only drawing, so a pressed
                // card does not shift its neighbours in the row.
                val pressScale = pillPressMotion(pressed, reduceMotion).scale
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .testTag(wrappedPeriodTag(period))
                        .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                        .widthIn(min = if (year) 96.dp else 84.dp)
                        .heightIn(min = 96.dp)
                        .sticker(accent, outlineWidth = 3.dp, borderRadius = 18.dp, shadowOffset = 3.dp)
                        .clearAndSetSemantics {
                            // Clearing descendant semantics stops the egg and the two texts from
                            // being read separately. The card is announced once with this
                            // description.
                            contentDescription = cardA11y
                            role = Role.Button
                            // Returning true reports the action as handled. It calls onOpen
                            // directly, just like a touch tap does.
                            onClick(label = playsText) {
                                onOpen(period)
                                true
                            }
                        }
                        .clickable(
                            interactionSource = cardInteraction,
                            indication = null,
                            role = Role.Button,
                        ) {
                            onOpen(period)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // Every card, whether year or month, shows the same outlined egg at the top,
                    // drawn in a 22 by 26 dp canvas.
                    Canvas(Modifier.size(22.dp, 26.dp)) { drawEgg(Hue.BUTTER, outline = true) }
                    if (period is RecapPeriod.Month) {
                        // Month card: the month word is the hero, the year the subtitle.
                        val month = Month.of(period.month)
                            .getDisplayName(TextStyle.SHORT_STANDALONE, locale)
                        InkText(month, SelmelioType.shout(28f).copy(color = ink, textAlign = TextAlign.Center))
                        InkText(
                            period.year.toString(),
                            SelmelioType.hand(17f).copy(color = ink, textAlign = TextAlign.Center),
                        )
                    } else {
                        // Year cards use the shared period label as the large title and a fixed
                        // all-year caption as the subtitle.
                        InkText(label, SelmelioType.shout(28f).copy(color = ink, textAlign = TextAlign.Center))
                        InkText(
                            stringResource(R.string.wrapped_all_year),
                            SelmelioType.hand(17f).copy(color = ink, textAlign = TextAlign.Center),
                        )
                    }
                }
            }
        }
    }
}
