package com.selmelio.app.shop

import androidx.compose.ui.graphics.Color

import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear

/**
 * The look of a small emblem a piece can wear: its ink, its gear, an optional finish and
 * an optional souvenir mark.
 */
private data class Emblem(
    /** The piece's ink colour. */
    val ink: Color,
    /** The piece's gear. */
    val gear: Gear,
    /** The finish applied to the piece, or null for the default finish. */
    val finish: Finish?,
    /** The drawable resource of the souvenir emblem, or null when there is none. */
    val souvenir: Int?,
)
