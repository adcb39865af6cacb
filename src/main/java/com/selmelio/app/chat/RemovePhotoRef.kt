/*
 * Wraps a composer model as a no-argument callback that removes its photo.
 */
package com.selmelio.app.chat

// Function reference to [ChatComposerModel.removePhoto].
private class RemovePhotoRef(private val model: ChatComposerModel) : () -> Unit {
    override fun invoke() {
        model.removePhoto()
    }
}
