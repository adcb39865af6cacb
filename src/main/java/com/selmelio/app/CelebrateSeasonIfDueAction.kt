/*
 * Adapts HomeViewModel.celebrateSeasonIfDue into a () -> Boolean, passing its result through
 * unchanged.
 */
package com.selmelio.app

import com.selmelio.app.home.HomeViewModel

class CelebrateSeasonIfDueAction(private val vm: HomeViewModel) : () -> Boolean {
    override fun invoke(): Boolean = vm.celebrateSeasonIfDue()
}
