/*
 * Bundles the clock, card drawer, file store factory, optional launcher, card size, name flag and
 * haptic buzz that a card sheet uses, each with a device default a caller can swap.
 */
package com.selmelio.app.share

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.PetLook
import com.selmelio.core.rules.ShareCard
import java.time.Instant

/**
 * The seams through which a card sheet reaches the device.
 *
 * Everything here is injectable, which is also what lets a test draw a card and read it back.
 */
class CardHooks(
    val now: () -> Instant = { Instant.now() },
    val draw: suspend (
        ShareCard.Kind, ShareCard.Size, ShareCard.Facts, PetLook, HatchFilmFonts,
    ) -> ByteArray = defaultCardDraw,
    val files: (Context) -> CardFiles = { CardFiles(it.cacheDir) },
    /** How a built card is handed out; null when none is given. */
    val launcher: ((Context) -> CardShareLauncher)? = null,
    /** The size this sheet builds and shares at. */
    val size: ShareCard.Size = ShareCard.Size.default,
    /** Whether this sheet builds its cards with names shown. */
    val showNames: Boolean = false,
    /**
     * Gives a light confirming touch to the screen, on API levels that have that feedback.
     */
    val buzz: (View) -> Unit = { view ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older devices get no
            // feedback at all.
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }
    },
)
