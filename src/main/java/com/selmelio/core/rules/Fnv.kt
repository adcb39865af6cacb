/*
 * The 32-bit FNV-1a hash that the rules use to pick traits, prompts and diary lines, so every
 * device derives the same choice from the same text.
 */
package com.selmelio.core.rules

/**
 * FNV-1a over the UTF-8 bytes of [text]. The 32-bit result is held in a Long as an unsigned
 * value, so `%` and `shr` on it never see a negative number.
 */
fun fnv1a32(text: String): Long {
    var hash = 0x811C9DC5L
    for (byte in text.toByteArray(Charsets.UTF_8)) {
        hash = hash xor (byte.toLong() and 0xFFL)
        hash = (hash * 0x01000193L) and 0xFFFFFFFFL
    }
    return hash
}
