/*
 * One-shot latch in which each opened call allows exactly one onChosen.
 */
package com.selmelio.app.pet

/**
 * Calls [onChosen] once for each opened share, and only after [opened] armed the session.
 */
class FilmShareSession(private val onChosen: () -> Unit) {

    private var armed = false

    /** Arms the session so the next [chosen] is counted. */
    fun opened() {
        armed = true
    }

    fun chosen() {
        // Calls while unarmed, including repeats, do nothing.
        if (!armed) return
        armed = false
        onChosen()
    }
}
