/*
 * Names each game with its wire string and display title; serial names match raw.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GameId(val raw: String, val title: String) {
    @SerialName("balloonbop") BALLOONBOP("balloonbop", "Balloon Bop"),
    @SerialName("snacksnatch") SNACKSNATCH("snacksnatch", "Snack Snatch"),
    @SerialName("copycat") COPYCAT("copycat", "Copycat"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, and an unknown string gives null.
         */
        fun fromRaw(raw: String): GameId? = entries.firstOrNull { it.raw == raw }
    }
}
