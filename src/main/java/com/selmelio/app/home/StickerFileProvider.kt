package com.selmelio.app.home

import androidx.core.content.FileProvider

/** FileProvider for the sticker files. */
class StickerFileProvider : FileProvider()
