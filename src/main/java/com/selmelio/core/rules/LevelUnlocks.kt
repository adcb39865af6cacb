/*
 * Maps levels to the content ids they unlock and finds what a player reaches next. next walks
 * upward from a level and stops at the first level that has ids in table or is a multiple of 5.
 * The kind overloads then classify that result.
 */
package com.selmelio.core.rules

/** LevelUnlocks — what the next levels unlock. */
object LevelUnlocks {

    enum class Kind { ROOM, GAME, EGG, OTHER }

    /** Level → content ids it unlocks. */
    val table: List<Pair<Int, List<String>>> = listOf(
        1 to listOf("room1", "game1"),
        3 to listOf("game2"),
        6 to listOf("room2"),
        8 to listOf("game3"),
        12 to listOf("room3")
    )

    data class Next(val level: Int, val ids: List<String>, val egg: Boolean)

    /** The next level after [above] that has something, looking ahead past empty levels — and levels
     * divisible by 5 count too: they're the egg level, so the egg itself is what's next. */
    fun next(above: Int): Next {
        // A negative level is treated as 0, so next(-3) checks level 1 first and returns Next(1,
        // [room1, game1], false).
        var l = maxOf(above, 0) + 1
        while (true) {
            val ids = table.firstOrNull { it.first == l }?.second ?: emptyList()
            val egg = l % 5 == 0
            // Every fifth level is an egg, so the loop ends within five steps. For example,
            // next(3) skips level 4 and returns Next(5, [], true).
            if (ids.isNotEmpty() || egg) return Next(l, ids, egg)
            l++
        }
    }

    /** Room / game / other. */
    fun kind(id: String): Kind = when {
        id.startsWith("room") -> Kind.ROOM
        id.startsWith("game") -> Kind.GAME
        else -> Kind.OTHER
    }

    /** Kind of a [Next] — by id, or EGG when the level has no content but is an egg level. */
    fun kind(next: Next): Kind {
        // Only the first id decides the kind. A level with both ids and an egg reports the id's
        // kind, not EGG.
        next.ids.firstOrNull()?.let { return kind(it) }
        return if (next.egg) Kind.EGG else Kind.OTHER
    }
}
