package com.selmelio.app.share

import androidx.core.content.FileProvider

/**
 * Hands a card out to the system share sheet as a `content://` Uri.
 */
class CardFileProvider : FileProvider()
