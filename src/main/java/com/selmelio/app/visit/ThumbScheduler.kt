package com.selmelio.app.visit

/**
 * Injected scheduling for the pad's partner-hide timeout + the repeating send loop.
 */
fun interface ThumbScheduler {
    /** Run [block] once after [ms]; returns a handle to cancel it. */
    fun after(ms: Long, block: () -> Unit): Cancellable
}
