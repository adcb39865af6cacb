package com.selmelio.app.share

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a card out to the system share sheet as a `content://` Uri.
 */
class CardFileProvider : FileProvider()

/**
 * The `content://` Uri [CardFileProvider] serves for [file], a file CardFiles wrote under
 * `cacheDir/cards/`. The provider's authority is the package name plus `.cards`.
 */
fun cardUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.cards", file)
