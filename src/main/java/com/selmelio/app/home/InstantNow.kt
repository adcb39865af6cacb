/*
 * Wraps Instant.now() in one shared singleton.
 */
package com.selmelio.app.home

import java.time.Instant

/**
 * The system clock as a single, reference-stable function instance.
 */
object InstantNow : () -> Instant {
    /**
     * Reads the clock anew on each call.
     */
    override fun invoke(): Instant = Instant.now()
}
