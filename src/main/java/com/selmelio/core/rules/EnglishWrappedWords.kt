/*
 * Supplies the English strings for the WrappedWords recap. A counted phrase picks one of two
 * complete forms through plural, which uses the singular only when n is exactly 1: loveTaps(1)
 * gives "love tap", and loveTaps(0) gives "love taps". Most counted functions return only the
 * words, so the caller places the number.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind

/** English [WrappedWords]. The plural forms here are full strings, not concatenation. */
object EnglishWrappedWords : WrappedWords {
    override fun me(): String = "me"
    override fun loveTaps(n: Int): String = plural(n, "love tap", "love taps")
    override fun rallies(n: Int): String = plural(n, "rally", "rallies")
    override fun hugs(n: Int): String = plural(n, "big hug", "big hugs")
    override fun days(n: Int): String = plural(n, "day", "days")
    /**
     * This one is not pluralised; n follows the multiplication sign.
     */
    override fun bestCombo(n: Int): String = "best combo ×$n"
    override fun showedUp(): String = "we both showed up"
    /**
     * Unlike the other counts, this one includes the number: longestRun(1) gives "longest run: 1
     * day", and 5 gives "longest run: 5 days".
     */
    override fun longestRun(n: Int): String = "longest run: $n ${plural(n, "day", "days")}"
    override fun everyDay(): String = "every day counts"
    override fun weAre(): String = "we're"
    override fun together(name: String): String = "me + $name"
    override fun bestMonth(month: String): String = "best month: $month"
    override fun even(): String = "dead even!"
    override fun iSentMore(): String = "i sent more"
    override fun theySentMore(name: String): String = "$name sent more"
    override fun myPerson(): String = "my person"
    override fun quietTitle(isYear: Boolean): String = if (isYear) "quiet year" else "quiet month"
    /**
     * The escapes are a typographic apostrophe and one emoji written as a UTF-16 surrogate pair.
     */
    override fun quietLine(): String = "that\u2019s ok. next one\u2019s yours \uD83D\uDC9B"
    // The period name leads the sentence: "January was quiet."
    override fun quietLabel(periodName: String): String = "$periodName was quiet."
    /**
     * Gesture titles come from RecapTitles.text, not from strings held here.
     */
    override fun title(kind: GestureKind): String = RecapTitles.text(kind)

    /**
     * Any n other than 1, including 0 and negative numbers, takes the plural form.
     */
    private fun plural(n: Int, one: String, other: String): String = if (n == 1) one else other
}
