/*
 * Default draw and decode steps for share cards: the draw step renders a card to PNG bytes through
 * ShareCards, and the decode step turns such bytes into an ImageBitmap frame.
 */
package com.selmelio.app.share

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.ShareCards
import com.selmelio.core.rules.ShareCard

/** Turns PNG bytes into a frame; null when the bytes don't decode. */
internal val defaultCardDecode: (ByteArray) -> ImageBitmap? =
    { it: ByteArray -> BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }

/**
 * Suspending, and passes all five arguments on unchanged, so a null fonts value reaches
 * ShareCards.png as null.
 */
internal val defaultCardDraw: suspend (ShareCard.Kind, ShareCard.Size, ShareCard.Facts, PetLook, HatchFilmFonts?) -> ByteArray =
    { kind, size, facts, look, fonts -> ShareCards.png(kind, size, facts, look, fonts) }
