/*
 * Holds recap counts of gestures sent by each side.
 */
package com.selmelio.core.rules

data class RecapWhoSentMore(val mine: Int, val theirs: Int)
