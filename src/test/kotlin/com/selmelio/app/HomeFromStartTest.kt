package com.selmelio.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFromStartTest : FromStart() {
    @Test
    fun reachesHome() {
        home()
        shoot("home")
    }
}
