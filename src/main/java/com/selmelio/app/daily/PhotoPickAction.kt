/*
 * Reads the chosen image on the IO dispatcher and checks and converts it with PhotoPrep. Back on
 * the caller's context, it either attaches the photo or sets an error message id. The preparing
 * flag is checked only after the read, so clearPhoto or disposal during the read discards the
 * result.
 */
package com.selmelio.app.daily

import android.content.Context
import android.net.Uri
import com.selmelio.app.R
import com.selmelio.app.chat.PhotoPrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reading, shrinking and attaching the picked photo.
class PhotoPickAction(
    private val model: LetterComposerModel,
    private val context: Context,
    private val uri: Uri,
) {
    suspend fun run() {
        val outcome = withContext(Dispatchers.IO) {
            val bytes = try {
                // A null stream and any exception while reading both count as unreadable.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            }
            if (bytes == null || !PhotoPrep.readable(bytes)) {
                Pair(null, R.string.chat_photo_unreadable)
            } else {
                // A null jpeg result is paired with the too-big message.
                Pair(PhotoPrep.jpeg(bytes), R.string.chat_photo_too_big)
            }
        }
        // Preparing may have been cancelled while the photo was read.
        if (!model.preparing) return
        model.preparing = false
        val prepared = outcome.first
        if (prepared != null) {
            model.attachPhoto(prepared)
        } else {
            model.error = outcome.second
        }
    }
}
