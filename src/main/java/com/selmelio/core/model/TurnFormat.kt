/*
 * Names three turn formats by their raw strings; `of` returns null when no raw string matches
 * exactly.
 */
package com.selmelio.core.model

enum class TurnFormat(val raw: String) {
    DOODLE("doodle"),
    WORD("word"),
    DARE("dare");

    companion object {
        fun of(raw: String): TurnFormat? = entries.firstOrNull { it.raw == raw }
    }
}
