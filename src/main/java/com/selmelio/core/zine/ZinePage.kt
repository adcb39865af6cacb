/*
 * Models each fold-out page kind as an immutable value; ZinePages builds them in a fixed order and
 * uses Doodle wherever a section has no data.
 */
package com.selmelio.core.zine

import com.selmelio.core.model.Mood
import com.selmelio.core.model.ScrapbookEntry
import java.time.Instant

/**
 * The logical pages of the fold-out. Each case carries exactly the data
 * that page needs to render.
 */
sealed interface ZinePage {
    data class Cover(val year: Int, val petIds: List<String>) : ZinePage
    /**
     * The pages list builds Started only when hatched is non-empty or since is non-null.
     */
    data class Started(val hatched: List<ScrapbookEntry>, val since: Instant?) : ZinePage
    data class BigDays(val entries: List<ScrapbookEntry>) : ZinePage
    data class Snaps(val entries: List<ScrapbookEntry>) : ZinePage
    data object Doodle : ZinePage
    data class Notes(val notes: List<ZineNote>) : ZinePage
    data class Gross(val mood: Mood, val entry: ScrapbookEntry) : ZinePage
    data class BackCover(val year: Int) : ZinePage
}
