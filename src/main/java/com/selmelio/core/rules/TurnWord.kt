/*
 * Checks and trims words by user-perceived characters, using the platform's character break
 * iterator so that a letter with combining marks, or an emoji sequence, counts as one unit.
 */
package com.selmelio.core.rules

import java.text.BreakIterator

/**
 * A word is valid when it has at most [LIMIT] user-perceived characters,
 * each starting with a letter.
 */
object TurnWord {

  const val LIMIT = 24

  private fun graphemes(text: String): List<String> {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(text)
    val result = ArrayList<String>()
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
      result.add(text.substring(start, end))
      start = end
      end = iterator.next()
    }
    return result
  }

  fun isValid(word: String): Boolean {
    if (word.isEmpty()) return false
    val parts = graphemes(word)
    if (parts.size > LIMIT) return false
    return parts.all { it.codePointAt(0).let(Character::isAlphabetic) }
  }

  fun cut(word: String): String {
    // Cutting whole graphemes never splits a surrogate pair or detaches a mark, and an empty word
    // gives an empty string.
    return graphemes(word).take(LIMIT).joinToString("")
  }
}
