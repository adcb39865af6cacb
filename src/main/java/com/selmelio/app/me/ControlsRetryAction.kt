/*
 * Adapts the papercraft model's retry into a no-argument callback for the controls.
 */
package com.selmelio.app.me

private class ControlsRetryAction(private val model: PapercraftModel) : () -> Unit {
    override fun invoke() = model.retry()
}
