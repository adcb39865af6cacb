/*
 * Named colour constants held as Long, since these 0xFF-prefixed literals are too large for Int.
 * doodleInks reuses several of them as an ordered list.
 */
package com.selmelio.core

object Palette {
    const val cream = 0xFFFFFBEAL
    const val ink = 0xFF2B1236L
    const val paper = 0xFFFFF4F8L
    const val midnight = 0xFF0F0814L
    const val skin = 0xFFFFD9C2L
    const val butter = 0xFFFFD23FL

    const val peachMilk = 0xFFFFE4CFL
    const val lemonMilk = 0xFFFFF4C8L
    const val strawberryMilk = 0xFFFFE3EEL
    const val skyMilk = 0xFFDFF0FFL
    const val mintMilk = 0xFFC9F5DFL
    const val lilacMilk = 0xFFC8D2FFL

    const val cobalt = 0xFF2F4BFFL
    const val tomato = 0xFFFF4D3DL
    const val swamp = 0xFF8E9C63L
    const val bubblegum = 0xFFFF5FA2L
    const val melon = 0xFF3DDC97L
    const val scruffyTan = 0xFFC9B89DL
    const val blush = 0xFFFFD9E6L
    const val mehGrey = 0xFFD9CDD3L

    /**
     * Built from the constants above, so changing one of them changes its entry here too.
     */
    val doodleInks = listOf(ink, bubblegum, strawberryMilk, butter, melon, cobalt, tomato, swamp)
}
