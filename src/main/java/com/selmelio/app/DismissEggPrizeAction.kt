/*
 * Packages the live controller's prize dismissal as a zero-argument function value.
 */
package com.selmelio.app

import com.selmelio.app.live.LiveController

/** Dismisses the egg prize. */

class DismissEggPrizeAction(private val controller: LiveController) : () -> Unit {

    override fun invoke() = controller.dismissEggPrize()

}
