/*
 * Suspends while the content resolver reads the URI on the IO pool, then resumes on the caller's
 * dispatcher to update the model.
 */
package com.selmelio.app.chat

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked photo's bytes off the UI thread and hands them to
 * [ChatComposerModel.pickPhotoNow]; a read failure is reported as an unreadable photo.
 */
internal suspend fun pickPhotoFromUri(
    model: ChatComposerModel,
    context: Context,
    uri: Uri
) {
    val bytes =
        withContext(Dispatchers.IO) {
            try {
                // A null stream and a thrown exception both give null, so both report unreadable,
                // and use closes the stream.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            }
        }
    if (bytes != null) model.pickPhotoNow(bytes) else model.reportUnreadable()
}
