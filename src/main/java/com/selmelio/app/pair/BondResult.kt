/*
 * Refused is typed Nothing, so through the out variance it fits any BondResult<T>.
 */
package com.selmelio.app.pair

/** Outcome of a bond request: a value, or the notice it was refused with. */
sealed interface BondResult<out T> {
    data class Done<T>(val value: T) : BondResult<T>
    data class Refused(val notice: BondNotice) : BondResult<Nothing>
}
