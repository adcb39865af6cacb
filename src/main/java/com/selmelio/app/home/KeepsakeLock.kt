/*
 * Exposes one process-wide DayKeepsake.Lock that every user of this object shares.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.DayKeepsake

/** Single shared keepsake lock. */
object KeepsakeLock {
    val lock = DayKeepsake.Lock()
}
