/*
 * Names the fixed offer seeds by raw string and gives each its starting glow-up record; only the
 * glow-up seed starts from a past instant.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.GlowUp

import java.time.Duration
import java.time.Instant

/** Fixed card offers to seed, each identified by its [raw] name. */
enum class CardOfferSeed(val raw: String) {
    GREMLIN("gremlin"),

    GLOWUP("glowup"),

    STREAK("streak"),
    ;

    /** The glow-up record to start from: two days old for [GLOWUP], empty otherwise. */
    fun glowRecord(now: Instant): GlowUp.Record = when (this) {
        GREMLIN, STREAK -> GlowUp.Record()
        // Example: a now of noon on one day gives a record built from noon two days earlier.
        GLOWUP -> GlowUp.Record(now.minus(Duration.ofDays(2)))
    }
}
