/*
 * Adapts the papercraft model's print into a no-argument callback for the controls.
 */
package com.selmelio.app.me

private class ControlsPrintAction(private val model: PapercraftModel) : () -> Unit {
    override fun invoke() = model.print()
}
