/*
 * Renders recap facts into a story-size PNG and decodes it into a bitmap, with both encoding and
 * decoding off the caller's thread.
 */
package com.selmelio.app.me

import androidx.compose.ui.graphics.ImageBitmap
import com.selmelio.app.share.defaultCardDecode
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.WrappedCards
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Render a [card] to the decoded story-size bitmap on the default dispatcher.
 *
 * @param card the card to render; null renders the quiet card.
 * @param facts the computed facts; null → no bitmap.
 */
suspend fun wrappedBitmap(
    card: RecapCard?,
    facts: WrappedFacts?,
    fonts: HatchFilmFonts,
): ImageBitmap? {
    // Checked before switching dispatchers, so missing facts return at once without a thread hop.
    if (facts == null) return null
    return withContext(Dispatchers.Default) {
        // The quiet layout needs only the facts, with no card content.
        val png = if (card == null) WrappedCards.pngQuiet(ShareCard.Size.STORY, facts, fonts)
        else WrappedCards.png(card, ShareCard.Size.STORY, facts, fonts)
        defaultCardDecode(png)
    }
}
