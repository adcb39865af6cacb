/*
 * Contract for capturing a squeak: call start with an onLimit callback, then either stop to get
 * the recording or cancel to discard it.
 */
package com.selmelio.app.pet

/** Recorder for squeak clips. */
interface SqueakRecorder {
    /** Starts recording. Returns false when recording did not start. */
    fun start(onLimit: () -> Unit): Boolean

    /** Ends recording. Null when nothing usable was recorded. */
    fun stop(): Recorded?

    /** Discards the current recording. */
    fun cancel()

    companion object {
        const val MAX_MS = 2500
        const val MIN_MS = 300
    }
}
