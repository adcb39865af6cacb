/*
 * Supplies keepsake phrases from Android string resources, so the text follows the configuration
 * of the given Resources.
 */
package com.selmelio.app.home

import android.content.res.Resources
import com.selmelio.app.R
import com.selmelio.core.rules.KeepsakeWords

/** Resource-backed [KeepsakeWords] phrase set. */
class KeepsakePhrases(private val res: Resources) : KeepsakeWords.Phrases {
    override fun togetherAgain(): String = res.getString(R.string.keepsake_together_again)
    override fun bday(): String = res.getString(R.string.keepsake_bday)
    /**
     * The count n both picks the plural form and fills the format argument, so 1 and 3 may use
     * different strings.
     */
    override fun happyYears(n: Int): String =
        res.getQuantityString(R.plurals.keepsake_happy_years, n, n)

    override fun happyDays(n: Int): String =
        res.getQuantityString(R.plurals.keepsake_happy_days, n, n)

    override fun happyAnniversary(): String = res.getString(R.string.keepsake_happy_anniversary)
    override fun afterDays(n: Int): String =
        res.getQuantityString(R.plurals.keepsake_after_days, n, n)
}
