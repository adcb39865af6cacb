/*
 * Gives the size of each turn format's prompt bank; TurnRules takes the hash modulo this size, so
 * prompt ids range from zero to one below it.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.TurnFormat

/**
 * Prompt-bank sizes per turn format.
 */
object TurnPrompts {
    const val DARE_COUNT = 40

    const val DOODLE_COUNT = 60

    const val WORD_COUNT = 60

    fun count(format: TurnFormat): Int = when (format) {
        TurnFormat.DOODLE -> DOODLE_COUNT
        TurnFormat.WORD -> WORD_COUNT
        TurnFormat.DARE -> DARE_COUNT
    }
}
