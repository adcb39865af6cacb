/*
 * Playback contract for squeak audio given as raw bytes, with stop.
 */
package com.selmelio.app.pet

/** Plays squeak audio. */
interface AudioOut {
    fun play(bytes: ByteArray)

    fun stop()
}
