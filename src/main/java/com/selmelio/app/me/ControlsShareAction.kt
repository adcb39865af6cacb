/*
 * Adapts the papercraft model's share into a no-argument callback for the controls.
 */
package com.selmelio.app.me

private class ControlsShareAction(private val model: PapercraftModel) : () -> Unit {
    override fun invoke() = model.share()
}
