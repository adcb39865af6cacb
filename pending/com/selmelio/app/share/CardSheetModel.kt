/*
 * Spare copy: the default card renderer and decoder as they stood at the end of CardSheetModel.kt.
 * The renderer names kinds (HATCH, FOREVER_OPENED) and renderers that ShareCard.Kind and core/art
 * do not have; the copy from CardSheetModel.2.kt (ShareCards.png) is the one built.
 */
package com.selmelio.app.share

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.PetLook
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.ShareCard.Size

/** The default card renderer, chosen by kind. */
internal val defaultCardDraw: suspend (ShareCard.Kind, Size, ShareCard.Facts, PetLook, HatchFilmFonts) -> ByteArray =
    { kind, size, facts, look, fonts ->
        when (kind) {
            // The when over Kind is exhaustive. Each kind has its own renderer, and all of them
            // receive the same arguments.
            ShareCard.Kind.HATCH -> renderHatchCard(size, facts, look, fonts)
            ShareCard.Kind.FOREVER_OPENED -> renderForeverCard(size, facts, look, fonts)
        }
    }

/** Decodes the card bytes for the preview, or null when they are not an image. */
internal val defaultCardDecode: (ByteArray) -> ImageBitmap? =
    { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
