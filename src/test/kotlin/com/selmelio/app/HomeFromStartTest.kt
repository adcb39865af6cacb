package com.selmelio.app

import androidx.compose.ui.test.hasText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFromStartTest : FromStart() {
    /** The harness: sign in, pair, make and wrap the partner's pet, hatch ours, reach Home. */
    @Test
    fun reachesHome() {
        val t0 = System.currentTimeMillis()
        home()
        println("home() took ${System.currentTimeMillis() - t0} ms")
        reach(hasText(text(R.string.home_hi, "Robin")))
        shoot("home")
    }
}
