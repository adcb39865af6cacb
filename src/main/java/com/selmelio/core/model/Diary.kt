/*
 * Splits a string into grapheme clusters by walking a character BreakIterator and cutting at each
 * pair of consecutive boundaries.
 */
package com.selmelio.core.model

import java.text.BreakIterator
import java.util.ArrayList

/**
 * Splits [text] into its user-perceived characters using a character
 * [BreakIterator], so each cluster counts as one character.
 */
fun graphemeClusters(text: String): List<String> {
    val breaker = BreakIterator.getCharacterInstance()
    breaker.setText(text)
    val clusters = ArrayList<String>()
    var start = breaker.first()
    var end = breaker.next()
    // Each adjacent boundary pair bounds one cluster; for an empty string next() returns DONE at
    // once, so the result is an empty list.
    while (end != BreakIterator.DONE) {
        clusters.add(text.substring(start, end))
        start = end
        end = breaker.next()
    }
    return clusters
}
