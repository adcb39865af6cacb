package com.selmelio.core.zine

/**
 * Render-ready data for one zine page.
 */
data class ZinePageModel(
    val index: Int,
    val page: ZinePage,
    val accent: Long,
    val tint: Long,
    val name: String,
    val slots: List<ZineSlot>,
)
