package com.selmelio.core.rules

import com.selmelio.core.model.TurnFormat

/**
 * Written turns: the format rotation and the prompt choice, both pure functions
 * of their inputs.
 */
object TurnRules {

    /** The format rotation, in order. */
    val FORMATS: List<TurnFormat> =
        listOf(TurnFormat.DOODLE, TurnFormat.WORD, TurnFormat.DARE)

    /** The format for unlock index k. */
    fun format(k: Int): TurnFormat = FORMATS[Math.floorMod(k, FORMATS.size)]

    /** The prompt id for a couple's day in the given format: a hash of the three, modulo the bank size. */
    fun promptId(coupleId: String, day: String, format: TurnFormat): Int =
        (fnv1a32(coupleId + day + format.raw) % TurnPrompts.count(format)).toInt()
}
