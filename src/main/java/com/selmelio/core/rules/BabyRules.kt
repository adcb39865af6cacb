/*
 * Maps a day count to a growth stage and to the days left until the next one, picks the better of
 * two moods, and trims and caps a baby name. Everything here is stateless.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Mood
import com.selmelio.core.model.Stage
import java.text.BreakIterator
import kotlin.math.max

/**
 * The baby's stage is a pure function of a day count.
 */
object BabyRules {
  /**
   * Thresholds must stay in ascending day order, because the stage lookups below take the last
   * entry reached and the first entry not yet reached.
   */
  private val thresholds: List<Pair<Stage, Int>> =
      listOf(Stage.SQUISH to 14, Stage.FLOOF to 45, Stage.SPARKLEFLOOF to 100)

  fun stage(days: Int): Stage {
    val d = max(0, days)
    // For example, 50 days reaches SQUISH and FLOOF, so the result is FLOOF; 10 days reaches none
    // of them, so the result is BITTY.
    return thresholds.lastOrNull { d >= it.second }?.first ?: Stage.BITTY
  }

  fun nextStage(days: Int): Pair<Stage, Int>? {
    val d = max(0, days)
    // For example, 20 days gives FLOOF with 25 days left; from 100 days on, nothing is ahead and
    // the result is null.
    val nxt = thresholds.firstOrNull { it.second > d } ?: return null
    return nxt.first to (nxt.second - d)
  }

  /** Baby's mood is the better of the two pets. */
  fun mood(a: Mood, b: Mood): Mood = if (a.ordinal >= b.ordinal) a else b

  /** Cap on the baby's name, counted in grapheme clusters. */
  const val BABY_NAME_LIMIT = 16

  fun babyName(raw: String): String {
    // Trim whitespace from both ends, then cut to at most BABY_NAME_LIMIT grapheme clusters.
    var start = 0
    var end = raw.length - 1
    while (start <= end && raw[start].isWhitespace()) start++
    while (end >= start && raw[end].isWhitespace()) end--

    val trimmed = raw.substring(start, end + 1)
    val breaker = BreakIterator.getCharacterInstance()
    breaker.setText(trimmed)
    var cut = 0
    // Each next() call moves to the following grapheme boundary, so after 16 steps cut is the
    // offset just past the sixteenth cluster.
    repeat(BABY_NAME_LIMIT) {
      cut = breaker.next()
      // A name of 16 clusters or fewer hits DONE first and is returned whole.
      if (cut == BreakIterator.DONE) return trimmed
    }
    return trimmed.substring(0, cut)
  }
}
