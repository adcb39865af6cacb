package com.selmelio.app.shop

/** A set id paired with a sprinkle count. */
data class ShelfReward(val setId: String, val sprinkles: Int)
