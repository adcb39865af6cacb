/*
 * Scenario intensity tiers, whose declaration order fixes each ordinal.
 */
package com.selmelio.core.art

/** The four intensity tiers of a scenario. */
enum class Intensity {
    MILD,

    RISING,

    WILD,

    FINALE,
}
