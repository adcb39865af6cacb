/*
 * Names each context a seal can be bound to, with the raw string that of looks up.
 */
package com.selmelio.core.crypto

/**
 * The context a seal is bound to; [raw] is its string form.
 */
enum class SealContext(val raw: String) {
    NOTE("note"),
    DESIGN("design"),
    PROFILE("profile"),
    PHOTO("photo"),
    VOICE("voice"),
    MEMO("memo"),
    MOMENT("moment"),
    ROOM("room"),
    BABY("baby"),
    DOUBLE("double"),
    DKEY("dkey"),
    WORD("word"),
    DOODLE("doodle"),
    DIARY("diary"),
    MEMORY("memory"),
    ANSWER("answer"),
    LETTER("letter"),
    PLAN("plan"),
    TALK("talk"),
    VIBE("vibe");

    companion object {
        /**
         * An unknown string gives null, and a raw value must stay unchanged for of to still
         * recognise it.
         */
        fun of(raw: String): SealContext? = entries.firstOrNull { it.raw == raw }
    }
}
