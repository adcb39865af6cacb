package com.selmelio.app.me

import android.content.Context
import com.selmelio.app.share.CardSetLauncher
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard

/**
 * Optional hooks for the recap: a share-sheet launcher, a card renderer, the
 * card to start on, and whether to save every card at launch. With the
 * defaults nothing is overridden.
 */
class WrappedHooks(
    val launcher: ((Context, () -> Unit) -> CardSetLauncher)? = null,
    val draw: ((RecapCard, ShareCard.Size) -> ByteArray)? = null,
    val startCard: Int = 0,
    val saveAllAtLaunch: Boolean = false,
)
