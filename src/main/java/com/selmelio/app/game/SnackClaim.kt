/*
 * Immutable value pairing a sequence number, index and lane with a `by` string.
 */
package com.selmelio.app.game

data class SnackClaim(val seq: Int, val index: Int, val lane: Int, val by: String)
