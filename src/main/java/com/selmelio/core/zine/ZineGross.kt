package com.selmelio.core.zine

import com.selmelio.core.model.Mood
import com.selmelio.core.model.ScrapbookEntry

/** A scrapbook entry paired with a mood. */
data class ZineGross(val mood: Mood, val entry: ScrapbookEntry)
