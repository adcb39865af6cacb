/*
 * An active partner mood is either Open, with its readable check and set time, or Locked, carrying
 * only the time.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.VibeCheck
import java.time.Instant

/**
 * The partner's signal, as the Daily screen reads it. Null means there is no
 * active mood to show at all.
 */
sealed interface PartnerMood {
    data class Open(val check: VibeCheck, val setAt: Instant) : PartnerMood
    data class Locked(val setAt: Instant) : PartnerMood
}
