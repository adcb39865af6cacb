/*
 * Adapts HomeViewModel.unwrap so it can be passed wherever a () -> Unit is expected.
 */
package com.selmelio.app

import com.selmelio.app.home.HomeViewModel

class UnwrapAction(private val vm: HomeViewModel) : () -> Unit {
    override fun invoke() {
        vm.unwrap()
    }
}
