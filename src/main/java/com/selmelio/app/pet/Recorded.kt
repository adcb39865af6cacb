/*
 * Holds recorded audio bytes together with their duration in milliseconds.
 */
package com.selmelio.app.pet

class Recorded(val audio: ByteArray, val durationMs: Long) {
    override fun toString() = "Recorded(${durationMs}ms)"
}
