/*
 * Immutable screen state for a shelf and its partner shelf, holding load and failure flags, ids of
 * items in progress, the sprinkles count and one-shot reward and notice effects.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.Shelf

/**
 * With the defaults, nothing is loaded, nothing has failed, no effect is pending and every counter
 * is zero.
 */
data class ShelfUi(
    val shelf: Shelf? = null,
    val partner: Shelf? = null,
    val partnerMissing: Boolean = false,
    val failed: Boolean = false,
    val partnerFailed: Boolean = false,
    val sprinkles: Int? = null,
    val claimingId: String? = null,
    val risingId: String? = null,
    // Each one-shot effect is paired with a counter that changes with every new effect.
    val reward: ShelfReward? = null,
    val rewardCount: Int = 0,
    val notice: ShelfNotice? = null,
    val noticeCount: Int = 0,
    val generation: Int = 0,
)
