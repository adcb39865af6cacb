/*
 * Gear wraps a string id. The fixed built-in ids are companion constants, and any other id can be
 * obtained only through of, which requires it to pass isDroppedId. Equality and hashing use
 * rawValue alone, so two separately created dropped gears with the same id are equal, and toString
 * returns the bare id. Serialization goes through GearSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

// Head gear, identified by rawValue. Ids outside the built-in list are kept only
// when they have the form of a dropped id; Gear.of returns null otherwise.
@Serializable(with = GearSerializer::class)
class Gear private constructor(val rawValue: String) {
    fun isBuiltIn(): Boolean = rawValue in builtInIds
    /**
     * Anything not built-in counts as dropped, because of creates non-built-in instances only for
     * ids that pass isDroppedId.
     */
    fun isDropped(): Boolean = !isBuiltIn()

    override fun equals(other: Any?): Boolean = other is Gear && other.rawValue == rawValue

    override fun hashCode(): Int = rawValue.hashCode()

    override fun toString(): String = rawValue

    companion object {
        val NONE = Gear("none")
        val CROWN = Gear("crown")
        val FLOWER = Gear("flower")
        val BERET = Gear("beret")
        val HEADPHONES = Gear("headphones")
        val MIC = Gear("mic")
        val MOON = Gear("moon")
        val BOW = Gear("bow")
        val UMBRELLA = Gear("umbrella")
        val PARTY_HAT = Gear("partyHat")
        val SHADES = Gear("shades")
        val CHEF = Gear("chef")
        val SCARF = Gear("scarf")
        val FROG = Gear("frog")
        val HALO = Gear("halo")

        val builtIn: List<Gear> = listOf(
            NONE, CROWN, FLOWER, BERET, HEADPHONES, MIC, MOON, BOW,
            UMBRELLA, PARTY_HAT, SHADES, CHEF, SCARF, FROG, HALO
        )
        /**
         * This is declared after builtIn so that the list exists when the set is built.
         */
        private val builtInIds: Set<String> = builtIn.map { it.rawValue }.toSet()
        /**
         * A subset of the built-ins that reuses the same shared instances.
         */
        val free: List<Gear> = listOf(NONE, FLOWER, BOW)

        // Built-in gear for a known id, a dropped gear for a valid dropped id, otherwise null.
        fun of(raw: String): Gear? {
            // A known id returns the shared constant, so of("crown") is CROWN. of("sparkle7")
            // makes a new instance, and of("Crown") is null because it starts uppercase.
            return builtIn.firstOrNull { it.rawValue == raw }
                ?: if (isDroppedId(raw)) Gear(raw) else null
        }

        // UTF-8 bytes of the form [a-z][a-zA-Z0-9]{1,23}, not a built-in id.
        internal fun isDroppedId(id: String): Boolean {
            val b = id.encodeToByteArray()
            val len = b.size
            // Length is counted in UTF-8 bytes, from 2 to 24, so "a" fails. Any non-ASCII
            // character also fails the byte range checks below.
            if (len < 2 || len >= 25) return false
            if (id in builtInIds) return false
            fun lower(x: Byte) = x in 'a'.code.toByte()..'z'.code.toByte()
            if (!lower(b[0])) return false
            for (x in b.drop(1)) {
                if (!(x in '0'.code.toByte()..'9'.code.toByte() ||
                            x in 'A'.code.toByte()..'Z'.code.toByte() || lower(x))
                ) return false
            }
            return true
        }
    }
}
