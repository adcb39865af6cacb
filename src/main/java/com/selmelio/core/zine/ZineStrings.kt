/*
 * Supplies a zine's text, leaving wording and date formats to the caller.
 */
package com.selmelio.core.zine

import java.time.Instant

/** The strings a zine gets from its caller. */
interface ZineStrings {
    /** Cover title for the given year. */
    fun coverTitle(year: Int): String

    fun grossLine(): String

    /** A page's corner label. */
    fun pageName(index: Int): String

    /**
     * Gives a full date, while dayMonth gives the shorter day-and-month form.
     */
    fun date(at: Instant): String

    fun dayMonth(at: Instant): String

    /** Back-cover signoff. */
    fun backLine(): String
}
