/*
 * Gives each recap card a raw key and fixed styling. Every property is a when over all entries
 * with no else branch, so adding an entry fails to compile until each property handles it.
 */
package com.selmelio.core.rules

/**
 * Recap card identity: raw values, the per-card background, stripe colour and opacity,
 * and whether the card can be exported. Colours are `0xAARRGGBB`.
 */
enum class RecapCard(val raw: String) {
    COVER("cover"),
    MONTH_STRIP("monthStrip"),
    WHO_SENT_MORE("whoSentMore"),
    RALLIES_AND_HUGS("ralliesAndHugs"),
    SHOWING_UP("showingUp"),
    MOODS("moods"),
    LITTLE_THINGS("littleThings"),
    GROWTH("growth"),
    TITLE("title");

    /** Flat background tone. */
    val base: Long
        get() = when (this) {
            // COVER and TITLE share one background, as do WHO_SENT_MORE and MONTH_STRIP, and every
            // alpha byte here is FF.
            COVER, TITLE -> 0xFFFFE3EE
            WHO_SENT_MORE, MONTH_STRIP -> 0xFFFFF4C8
            RALLIES_AND_HUGS -> 0xFFFFE4CF
            SHOWING_UP -> 0xFFC9F5DF
            MOODS -> 0xFFC8D2FF
            LITTLE_THINGS -> 0xFFDFF0FF
            GROWTH -> 0xFFFFFBEA
        }

    /** Grainy-stripe colour and its strength. */
    val stripe: Long
        get() = when (this) {
            COVER -> 0xFFFF5FA2
            TITLE, WHO_SENT_MORE, MONTH_STRIP, GROWTH -> 0xFFFFD23F
            RALLIES_AND_HUGS -> 0xFFFF4D3D
            SHOWING_UP -> 0xFF3DDC97
            MOODS, LITTLE_THINGS -> 0xFF2F4BFF
        }

    /**
     * Strength of the stripe colour, with values from 0.12 to 0.30. GROWTH shares the yellow
     * stripe of TITLE but uses 0.25 rather than 0.30.
     */
    val stripeOpacity: Double
        get() = when (this) {
            COVER -> 0.22
            TITLE, WHO_SENT_MORE, MONTH_STRIP -> 0.30
            RALLIES_AND_HUGS -> 0.18
            SHOWING_UP -> 0.25
            MOODS -> 0.12
            LITTLE_THINGS -> 0.14
            GROWTH -> 0.25
        }

    /** Moods, Little Things and Growth cards are not exportable. */
    val isExportable: Boolean
        get() = this != MOODS && this != LITTLE_THINGS && this != GROWTH
}
