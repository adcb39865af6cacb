/*
 * Turns a Recap and the couple's state into the numbers, names and phrases that the wrapped cards
 * display or export. Most values are computed once at construction from the recap, the zone and
 * the locale, while the figure and phrase getters rebuild their text from those stored values on
 * every call. All phrasing comes from the injected WrappedWords, and month names come from the
 * locale, so passing a matching pair changes the language. strings and accessibilityLabel are the
 * two outputs; each picks one card's pieces from these values and returns nothing for cards that
 * this recap cannot export.
 */
package com.selmelio.core.rules

import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import java.time.Instant
import java.time.Month
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * The facts of a recap as the wrapped cards show them,
 *  with their words taken from a [WrappedWords].
 */
class WrappedFacts(
  recap: Recap,
  couple: CoupleState,
  showNames: Boolean,
  now: Instant,
  zone: ZoneId,
  val words: WrappedWords = EnglishWrappedWords,
  private val locale: Locale = Locale.ENGLISH
) {

  private fun monthName(month: Month, style: TextStyle): String {
    val name = month.getDisplayName(style, locale)
    // Lowercasing uses the same locale, so that language's case rules apply; an English standalone
    // "March" becomes "march".
    return name.lowercase(locale)
  }

  val period: RecapPeriod = recap.period
  /**
   * Taken from the start of the period's interval in the given zone: a month recap gives the month
   * name, a space and the year, and a year recap gives only the year.
   */
  val periodName: String = run {
    val start = period.interval(zone).start.atZone(zone)
    when (period) {
      is RecapPeriod.Month -> monthName(start.month, TextStyle.FULL_STANDALONE) + " " + start.year
      is RecapPeriod.Year -> start.year.toString()
    }
  }

  val partnerName: String = ShareCard.shownName(
    couple.partner.name,
    words.myPerson(),
    showNames
  )
  val petName: String = ShareCard.shownName(
    couple.myPet.design.name,
    couple.myPet.stage.title,
    showNames
  )
  val meName: String = words.me()
  val partial: Boolean = recap.partial

  val totalTaps: Int = recap.totalTaps
  val mine: Int = recap.myTaps
  val theirs: Int = recap.partnerTaps
  val rallies: Int = recap.rallies
  val bestCombo: Int = recap.bestCombo
  val hugs: Int = recap.hugs
  val days: Int = recap.bothSentDays.size
  val longestRun: Int = recap.longestRun

  val titleText: String? = recap.title?.let { words.title(it) }
  val myLook: PetLook = couple.myPet.look(Mood.RADIANT)
  /**
   * Only the partner's look has radiance forced on; mine keeps whatever look() returns.
   */
  val theirLook: PetLook = couple.theirPet.look(Mood.RADIANT).copy(radiance = true)

  /**
   * Keeps kinds with at least one tap, sorts them by count with the highest first, breaks ties by
   * position in Recap.LOVE_TAPS, and keeps at most three. For example, counts 5, 0, 5, 2 give the
   * first, third and fourth kinds.
   */
  val topKinds: List<GestureKind> = Recap.LOVE_TAPS.withIndex()
    .filter { (recap.tapsByKind[it.value] ?: 0) > 0 }
    .sortedWith(compareByDescending<IndexedValue<GestureKind>> {
      recap.tapsByKind[it.value] ?: 0
    }.thenBy { it.index })
    .take(3)
    .map { it.value }

  data class Bar(val letter: String, val count: Int, val isTop: Boolean)

  /**
   * A recap without monthly counts reads as all zeros below.
   */
  private val months: List<Int> = recap.months ?: emptyList()
  private val strip: List<RecapPeriod> = recap.stripMonths(couple.since, now, zone)
  /**
   * When this is null, bars is empty and topMonthName stays an empty string.
   */
  private val topMonth: Int? = Recap.topMonth(months, strip)

  val topMonthName: String = run {
    var name = ""
    strip.forEach { period ->
      if (period is RecapPeriod.Month) {
        val time = period.interval(zone).start.atZone(zone)
        
        // The whole strip is scanned, so if a month number appears twice, the last match sets the
        // name.
        if (topMonth != null && period.month == topMonth) {
          name = monthName(time.month, TextStyle.FULL_STANDALONE)
        }
      }
    }
    name
  }

  val bars: List<Bar> = if (topMonth == null) emptyList() else {
    strip.mapNotNull { period ->
      if (period !is RecapPeriod.Month) return@mapNotNull null
      val time = period.interval(zone).start.atZone(zone)
      // Month 1 reads index 0, and a count missing from the list becomes 0.
      val count = months.getOrNull(period.month - 1) ?: 0
      Bar(
        letter = time.month.getDisplayName(TextStyle.NARROW, locale),
        count = count,
        isTop = period.month == topMonth
      )
    }
  }

  /** only the cards that may be exported */
  val exportCards: List<RecapCard> =
    recap.cards(strip).filter { it.isExportable }

  /**
   * strings and spokenParts check this set to reject cards that recap.cards did not produce for
   * this strip.
   */
  val available: Set<RecapCard> = exportCards.toSet()

  /** a count as shown, depending on whether the recap is partial */
  private fun figure(n: Int): String = Recap.figure(n, partial)
  
  internal val totalFigure: String get() = figure(totalTaps)
  internal val mineFigure: String get() = figure(mine)
  internal val theirsFigure: String get() = figure(theirs)
  internal val ralliesFigure: String get() = figure(rallies)
  internal val hugsFigure: String get() = figure(hugs)
  internal val daysFigure: String get() = figure(days)
  /**
   * Uses the count of the first bar marked as top, or 0 when there are no bars.
   */
  internal val topFigure: String get() = figure(bars.firstOrNull { it.isTop }?.count ?: 0)
  internal val lovetapsNoun: String get() = words.loveTaps(totalTaps)
  internal val ralliesNoun: String get() = words.rallies(rallies)
  internal val hugsNoun: String get() = words.hugs(hugs)
  internal val daysNoun: String get() = words.days(days)
  /**
   * A combo of 0 or 1 is left out, so the cards drop this line entirely.
   */
  internal val comboLine: String? get() = if (bestCombo >= 2) words.bestCombo(bestCombo) else null
  internal val showedUpLine: String get() = words.showedUp()
  internal val runLine: String get() = if (longestRun >= 2) words.longestRun(longestRun) else words.everyDay()
  internal val weAreLine: String get() = words.weAre()
  internal val togetherLine: String get() = words.together(partnerName)
  internal val bestMonthLine: String get() = words.bestMonth(topMonthName)
  /**
   * Equality is checked first, so a tie never reaches iSentMore.
   */
  internal val verdict: String get() = when {
    mine == theirs -> words.even()
    mine > theirs -> words.iSentMore()
    else -> words.theySentMore(partnerName)
  }

  val quietLabel: String get() = words.quietLabel(periodName)

  /** All words an exportable card shows. */
  fun strings(card: RecapCard): List<String> {
    if (!card.isExportable || card !in available) return emptyList()
    return when (card) {
      RecapCard.COVER -> listOf(totalFigure, lovetapsNoun, periodName, petName)
      RecapCard.WHO_SENT_MORE -> listOf(meName, mineFigure, partnerName, theirsFigure, verdict, periodName)
      // The rally figures and the combo appear only when there are rallies, and hugs only when
      // there are hugs; with neither, the card shows just the period name.
      RecapCard.RALLIES_AND_HUGS -> buildList {
        if (rallies > 0) {
          add(ralliesFigure)
          add(ralliesNoun)
          comboLine?.let(::add)
        }
        if (hugs > 0) { add(hugsFigure); add(hugsNoun) }
        add(periodName)
      }
      RecapCard.SHOWING_UP -> listOf(daysFigure, daysNoun, showedUpLine, runLine, periodName)
      // A missing title becomes an empty string, so the list keeps four entries.
      RecapCard.TITLE -> listOf(weAreLine, titleText ?: "", togetherLine, periodName)
      // Gives one letter per bar, in strip order, between the best-month line and the period name.
      RecapCard.MONTH_STRIP -> listOf(topFigure, bestMonthLine) + bars.map { it.letter } + periodName
      RecapCard.MOODS, RecapCard.LITTLE_THINGS, RecapCard.GROWTH -> emptyList()
    }
  }

  /** the parts of a card as read aloud */
  private fun spokenParts(card: RecapCard): List<String> {
    if (!card.isExportable || card !in available) return emptyList()
    // Spoken order puts the period first, and each figure is joined to its noun, so a reader hears
    // "12 love taps" as one part; accessibilityLabel then joins the parts with ". ".
    return when (card) {
      RecapCard.COVER -> listOf(periodName, "$totalFigure $lovetapsNoun", petName)
      RecapCard.WHO_SENT_MORE -> listOf(periodName, "$meName $mineFigure", "$partnerName $theirsFigure", verdict)
      RecapCard.RALLIES_AND_HUGS -> buildList {
        add(periodName)
        if (rallies > 0) {
          add("$ralliesFigure $ralliesNoun")
          comboLine?.let(::add)
        }
        if (hugs > 0) add("$hugsFigure $hugsNoun")
      }
      RecapCard.SHOWING_UP -> listOf(periodName, "$daysFigure $daysNoun", showedUpLine, runLine)
      RecapCard.TITLE -> listOf(periodName, weAreLine, titleText ?: "", togetherLine)
      // The bar letters are left out here; only the best month and its count are read.
      RecapCard.MONTH_STRIP -> listOf(periodName, bestMonthLine, topFigure)
      RecapCard.MOODS, RecapCard.LITTLE_THINGS, RecapCard.GROWTH -> emptyList()
    }
  }

  /** the spoken parts of a card joined into one label */
  fun accessibilityLabel(card: RecapCard): String = spokenParts(card).joinToString(". ")
}
