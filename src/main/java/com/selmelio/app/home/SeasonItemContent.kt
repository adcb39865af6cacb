/*
 * Adds one lazy-list item for each season card, all at the given width, and passes SeasonCard its
 * index, the card total and its face-up flag.
 */
package com.selmelio.app.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.selmelio.core.art.PetLook
import com.selmelio.core.model.Season

/** One card per season card; only the last one carries the reward look. */
internal fun LazyListScope.seasonCards(
    season: Season,
    faceUp: List<Boolean>,
    seenFrom: Int,
    theirs: PetLook,
    rewardLook: PetLook?,
    language: String,
    cardW: Dp,
) {
    // faceUp needs at least as many entries as season.cards; with three cards, only index 2 gets
    // rewardLook.
    itemsIndexed(season.cards) { index, card ->
        SeasonCard(
            index, season.cards.size, card, faceUp[index],
            seenFrom, season, theirs,
            if (index == season.cards.size - 1) rewardLook else null,
            language, Modifier.width(cardW),
        )
    }
}
