/*
 * Returns the current system-clock instant as one private time source.
 */
package com.selmelio.app.home

import java.time.Instant

private fun partnerMoodCardNow(): Instant = Instant.now()
