/*
 * Supplies the current instant as a function value that callers take as a clock.
 */
package com.selmelio.app.daily

import java.time.Instant

internal object CountdownsSheetNow : () -> Instant {
    override fun invoke(): Instant = Instant.now()
}
