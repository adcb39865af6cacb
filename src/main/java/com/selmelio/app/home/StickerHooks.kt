package com.selmelio.app.home

import android.content.Context
import com.selmelio.core.art.Sticker
import com.selmelio.core.art.StickerRenderer

/** Hooks for the sticker flow: the stickers, how they are drawn, where files go, and how long a toast shows. */
class StickerHooks(
    val stickers: List<Sticker>? = null,
    val draw: (Sticker) -> ByteArray = StickerRenderer::png,
    val files: (Context) -> StickerFiles = { StickerFiles(it.cacheDir) },
    val toastMillis: Long = 2_000,
)
