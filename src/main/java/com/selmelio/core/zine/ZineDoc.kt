/*
 * Builds a ZineDoc from a ZineBook by making one ZinePageModel per page. Each model pairs the
 * page's index with its accent, tint, page name and photo slots, and the paper is chosen from the
 * region. Photo slots are computed only from ids whose bitmaps pass usablePhoto.
 */
package com.selmelio.core.zine

import android.graphics.Bitmap
import com.selmelio.core.art.PetLook

/** Everything the renderers need, already resolved to the page. */
data class ZineDoc(
    val year: Int,
    val paper: ZinePaper,
    val pages: List<ZinePageModel>,
    val looks: Map<String, PetLook>,
    val photos: Map<String, Bitmap>,
    val title: String,
) {
    /** The look for [petId], or the neutral default. */
    fun look(petId: String?): PetLook =
        petId?.let { looks[it] } ?: PetLook()

    companion object {
        fun make(
            book: ZineBook,
            looks: Map<String, PetLook>,
            photos: Map<String, Bitmap>,
            region: String?,
            strings: ZineStrings = EnglishZineStrings,
        ): ZineDoc {
            // Only photos that are usable count as available for the slots.
            val ids = photos.filterValues { usablePhoto(it) != null }.keys
            // The page index drives accent, tint and name alike, so reordering book.pages changes
            // how each page is styled.
            val pageModels =
                book.pages.mapIndexed { index, page ->
                    ZinePageModel(
                        index,
                        page,
                        ZineRender.accent(index),
                        ZineRender.tint(index),
                        strings.pageName(index),
                        ZineRender.slots(page, ids, book.petIds, index),
                    )
                }
            // The full photo map is stored, including bitmaps whose ids were excluded from slot
            // selection above.
            return ZineDoc(
                year = book.year,
                paper = ZinePaper.of(region),
                pages = pageModels,
                looks = looks,
                photos = photos,
                title = strings.coverTitle(book.year),
            )
        }
    }
}
