package com.selmelio.app.share

import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.WrappedCards
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts
import java.io.File

/** Writes single Wrapped cards to files for sharing. */
object WrappedShare {
    /** One card, written to its own file. */
    fun single(
        card: RecapCard,
        size: ShareCard.Size,
        facts: WrappedFacts,
        fonts: HatchFilmFonts,
        cards: CardFiles,
        startedAt: Long,
        draw: (RecapCard, ShareCard.Size) -> ByteArray = { c, s ->
            WrappedCards.png(c, s, facts, fonts)
        },
    ): File = cards.writeSetFor(startedAt, listOf(wrappedFileName(card, size) to { draw(card, size) }))
        .single()

    /** The quiet-period card, written the same way. */
    fun quiet(
        size: ShareCard.Size,
        facts: WrappedFacts,
        fonts: HatchFilmFonts,
        cards: CardFiles,
        startedAt: Long,
    ): File = cards.writeSetFor(
        startedAt,
        listOf("selmelio-wrapped-quiet-${size.raw}.png" to { WrappedCards.pngQuiet(size, facts, fonts) }),
    ).single()
}
