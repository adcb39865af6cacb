/*
 * A no-argument callback that calls dismissMicDenied on its held composer model.
 */
package com.selmelio.app.chat

private class DismissMicDeniedRef(private val model: ChatComposerModel) : () -> Unit {
    override fun invoke() {
        model.dismissMicDenied()
    }
}
