/*
 * Supplies the current instant as a function value, for use as a clock.
 */
package com.selmelio.app.daily

import java.time.Instant

internal object PlansCardNow : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
