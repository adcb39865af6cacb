package com.selmelio.app.me

import com.selmelio.core.model.ScrapbookEntry

/**
 * The scrapbook's state: the entries loaded so far and the paging flags.
 */
data class ScrapbookState(
    val entries: List<ScrapbookEntry> = emptyList(),
    val hasMore: Boolean = true,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
) {
    /** Shows only the entry count, not the entries themselves. */
    override fun toString(): String =
        "ScrapbookState(entries=" + entries.size + ", hasMore=" + hasMore + ", loadingMore=" + loadingMore +
            ", loaded=" + loaded + ")"
}
