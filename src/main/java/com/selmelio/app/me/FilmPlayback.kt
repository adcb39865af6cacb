/*
 * Counts prepare callbacks so that the film plays only on the first one and later ones hold the
 * last frame.
 */
package com.selmelio.app.me

/** Playback state of the film: it plays once and then holds its last frame. */
internal class FilmPlayback {
    var ended = false
        private set
    private var prepares = 0

    /** onPrepared: the first prepare plays; any later one seeks to the final frame and
     *  counts as ended. */
    fun prepared(): PrepareAction {
        // Replay does not reset this count, so any prepare after a replay still seeks to the end.
        prepares += 1
        return if (prepares == 1) {
            ended = false
            PrepareAction.START
        } else {
            ended = true
            PrepareAction.SEEK_TO_END
        }
    }

    fun completed() { ended = true }
    fun replay() { ended = false }
}
