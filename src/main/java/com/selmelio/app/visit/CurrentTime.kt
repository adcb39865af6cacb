/*
 * Returns the current system instant each time it is invoked, as a function object.
 */
package com.selmelio.app.visit

import java.time.Instant

private object CurrentTime : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
