/*
 * Fixed colour palettes that the particle code picks from. Most entries pass through pal and a few
 * use Color directly, and each single-entry list gives a one-colour effect.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

/** The colour sets the particle systems draw from. */
internal object Inks {
    val love = listOf(pal(0xFFFF5FA2), pal(0xFFFF4D3D), Color(0xFFFF9EC4))
    val confetti =
        listOf(
            pal(0xFFFF5FA2),
            pal(0xFFFFD23F),
            pal(0xFF3DDC97),
            pal(0xFF2F4BFF),
            pal(0xFFFF4D3D),
        )
    val petals = listOf(pal(0xFFFF5FA2), Color.White, pal(0xFFFF4D3D), pal(0xFFFFD23F))
    val gold = listOf(pal(0xFFFFD23F))
    val white = listOf(Color.White)
    val water = listOf(Color(0xFF9FD8FF))
    val alarm = listOf(pal(0xFFFF4D3D))
}
