/*
 * Supplies the localized words a Wrapped share card needs by reading string and plural resources.
 * Counted nouns go through noun, which formats the plural with the count and then cuts the count
 * out. Best combo and longest run keep their number inside the sentence. Gesture titles map each
 * kind to a fixed string resource, and a kind without one gives an empty result. Every method
 * reads resources on each call and caches nothing, so a change of locale or configuration shows up
 * on the next call.
 */
package com.selmelio.app.share

import android.content.res.Resources
import com.selmelio.app.R
import com.selmelio.core.model.GestureKind
import com.selmelio.core.rules.WrappedWords

/** The card's words, read from the app's string resources in the device locale. */
internal class ResourceWrappedWords(private val resources: Resources) : WrappedWords {

    /** The quantity string with its number cut out. */
    private fun noun(id: Int, n: Int): String {
        // Formats the plural form chosen by n with n itself, then removes the first match of n's
        // digits and trims. For n = 3 and a text such as "3 hugs", i is 0 and the result is
        // "hugs". When the digits are not found as toString writes them, the whole text comes
        // back.
        val quantity = resources.getQuantityString(id, n, n)
        val number = n.toString()
        val i = quantity.indexOf(number)
        return if (i < 0) quantity
        else quantity.removeRange(i, i + number.length).trim()
    }

    override fun me(): String = resources.getString(R.string.wrapped_share_me)
    override fun loveTaps(n: Int) = noun(R.plurals.wrapped_share_love_taps, n)
    override fun rallies(n: Int) = noun(R.plurals.wrapped_share_rallies, n)
    override fun hugs(n: Int) = noun(R.plurals.wrapped_share_hugs, n)
    override fun days(n: Int) = noun(R.plurals.wrapped_share_days, n)
    /**
     * A plain string, not a plural, with the count formatted into it, so the number stays in the
     * text.
     */
    override fun bestCombo(n: Int) =
        resources.getString(R.string.wrapped_share_best_combo, n)
    override fun showedUp(): String = resources.getString(R.string.wrapped_share_showed_up)
    /**
     * Unlike the counted nouns, this keeps the formatted count in the returned text and still
     * picks the plural form by n.
     */
    override fun longestRun(n: Int) =
        resources.getQuantityString(R.plurals.wrapped_share_longest_run, n, n)
    override fun everyDay(): String = resources.getString(R.string.wrapped_share_every_day)
    override fun weAre(): String = resources.getString(R.string.wrapped_share_we_are)
    override fun together(name: String) = resources.getString(R.string.wrapped_share_together, name)
    override fun bestMonth(month: String) =
        resources.getString(R.string.wrapped_share_best_month, month)
    override fun even(): String = resources.getString(R.string.wrapped_share_even)
    override fun iSentMore(): String = resources.getString(R.string.wrapped_share_i_sent_more)
    override fun theySentMore(name: String) =
        resources.getString(R.string.wrapped_share_they_sent_more, name)
    override fun myPerson(): String = resources.getString(R.string.wrapped_my_person)
    /**
     * isYear picks the year title, and false gives the month title.
     */
    override fun quietTitle(isYear: Boolean) =
        resources.getString(
            if (isYear) R.string.wrapped_quiet_year else R.string.wrapped_quiet_month
        )
    override fun quietLine(): String = resources.getString(R.string.wrapped_quiet_line)
    override fun quietLabel(periodName: String) =
        resources.getString(R.string.wrapped_quiet_a11y, periodName)
    /** The title for a gesture kind; empty for a kind without one. */
    override fun title(kind: GestureKind): String = when (kind) {
        // The when lists every kind with no else branch, so a new GestureKind must get a branch
        // here before this compiles.
        GestureKind.POKE     -> R.string.wrapped_title_poke
        GestureKind.SMOOCH   -> R.string.wrapped_title_smooch
        GestureKind.FLOWERS  -> R.string.wrapped_title_flowers
        GestureKind.PAT      -> R.string.wrapped_title_pat
        GestureKind.SQUEEZE  -> R.string.wrapped_title_squeeze
        GestureKind.MORNING  -> R.string.wrapped_title_morning
        GestureKind.NOTE     -> R.string.wrapped_title_note
        GestureKind.BALLOON  -> R.string.wrapped_title_balloon
        GestureKind.WAVE     -> R.string.wrapped_title_wave
        GestureKind.NIGHT    -> R.string.wrapped_title_night
        // HIGHFIVE has no title resource. Its null skips getString and becomes an empty string.
        GestureKind.HIGHFIVE -> null
    }?.let(resources::getString) ?: ""
}
