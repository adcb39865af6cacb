/*
 * Moods serialize by their lowercase SerialName, and isUgly groups the two rough moods.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The bunny's mood.
 */
@Serializable
enum class Mood {
    /**
     * Changing a SerialName breaks decoding of previously stored text.
     */
    @SerialName("radiant") RADIANT,
    @SerialName("happy") HAPPY,
    @SerialName("sleepy") SLEEPY,
    @SerialName("meh") MEH,
    @SerialName("scruffy") SCRUFFY,
    @SerialName("gremlin") GREMLIN;

    val isUgly get() = this == SCRUFFY || this == GREMLIN

}
