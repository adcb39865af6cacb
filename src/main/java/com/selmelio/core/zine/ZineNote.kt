package com.selmelio.core.zine

import java.time.Instant

/** A text note attached to a scrapbook entry. */
data class ZineNote(val entryId: String, val text: String, val createdAt: Instant)
