/*
 * Fills printf-style placeholders in push copy from an argument list, replacing each token match
 * left to right.
 */
package com.selmelio.core.rules

/** Positional `%@` / `%lld` / `%N$@` / `%%` substitution. */
object PushFormat {
    private val token = Regex("%%|%(?:(\\d+)\\$)?(?:@|lld)")

    fun fill(format: String, args: List<Any?>): String {
        var cursor = 0
        return token.replace(format) { m ->
            when {
                m.value == "%%" -> "%"
                else -> {
                    val pos = m.groupValues[1]
                    // Unnumbered tokens take the next cursor slot, and numbered ones leave the
                    // cursor alone: "%@ %2$@ %@" with [a, b] gives "a b b".
                    val idx = if (pos.isNotEmpty()) pos.toInt() - 1 else cursor.also { cursor++ }
                    // Out-of-range indexes, including %0$@, and null arguments become empty text.
                    args.getOrNull(idx)?.toString() ?: ""
                }
            }
        }
    }
}
