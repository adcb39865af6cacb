/*
 * Snapshot of the shared diary that DiaryStore passes to onChange: the opened pages, newest day
 * first, and whether the first load has finished or failed. DiaryUi() is the empty state.
 */
package com.selmelio.core

import com.selmelio.core.model.DiaryEntry

data class DiaryUi(
    val pages: List<DiaryEntry> = emptyList(),
    val loaded: Boolean = false,
    val failed: Boolean = false,
)
