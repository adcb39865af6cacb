/*
 * Supplies wall-clock milliseconds as a function value for code that takes a clock.
 */
package com.selmelio.app.keymove

object CurrentTimeMillisReference : () -> Long {
  override fun invoke() = System.currentTimeMillis()
}
