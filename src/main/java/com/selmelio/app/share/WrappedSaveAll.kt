/*
 * Renders a recap's export cards to PNG and writes them as one file set through CardFiles,
 * returning the files in exportCards order.
 */
package com.selmelio.app.share

import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.WrappedCards
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts
import java.io.File

object WrappedSaveAll {
    /**
     * Render once per card, write all of them, return the files in order for
     * the caller to hand to the chooser.
     *
     * Default size is STORY.
     */
    fun files(
        facts: WrappedFacts,
        fonts: HatchFilmFonts,
        cards: CardFiles,
        startedAt: Long,
        size: ShareCard.Size = ShareCard.Size.STORY,
        draw: (RecapCard, ShareCard.Size) -> ByteArray = { card, s ->
            WrappedCards.png(card, s, facts, fonts)
        },
    ): List<File> {
        // An empty exportCards throws IllegalArgumentException before writeSetFor is called.
        require(facts.exportCards.isNotEmpty()) { "nothing to save" }
        // Each pair holds a lambda, so a card is drawn only when writeSetFor invokes it. startedAt
        // is passed straight through.
        return cards.writeSetFor(
            startedAt,
            facts.exportCards.map { card -> wrappedFileName(card, size) to { draw(card, size) } },
        )
    }
}

/** `selmelio-wrapped-<card>-<size>.png`, the file name of a wrapped card. */
internal fun wrappedFileName(card: RecapCard, size: ShareCard.Size): String =
    "selmelio-wrapped-${card.raw}-${size.raw}.png"
