package com.selmelio.app.me

/**
 * Demo state for the zine flow: whether printing should fail, the page shown,
 * and an optional slot to swap.
 */
internal data class ZineDemo(
    val fail: Boolean = false,
    val page: Int = 0,
    val swapSlot: Int? = null,
)
