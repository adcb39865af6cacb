/*
 * A function object that returns Instant.now() from the system clock on every call.
 */
package com.selmelio.app.home

import java.time.Instant

/** Supplies the current instant from the system clock. */
internal object NowInstant : () -> Instant {
    override operator fun invoke(): Instant = Instant.now()
}
