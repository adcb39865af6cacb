/*
 * Binds one couple state to the recap refresh. It can only be called from a coroutine, since
 * invoke suspends.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.CoupleState

/** Refreshes recap periods for [c]. */

class RefreshRecapPeriodsAction(private val vm: SignInViewModel, private val c: CoupleState) {

    suspend operator fun invoke() {
        vm.recap.refreshPeriods(c)
    }

}
