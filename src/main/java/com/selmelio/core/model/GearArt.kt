/*
 * Describes and checks a layered vector graphic: a versioned list of SVG path layers, each with
 * optional colors, stroke, opacity and one of three motions. Checks run from the inside out. Each
 * Motion and GearColor reports its own validity, Layer.problem checks its path and numbers, and
 * GearArt.problem adds the version, the layer count and the encoded size. decode builds a GearArt
 * from JSON through GearArtSerializer, and validated chains a size cap, decode and isValid, so
 * callers get either a usable graphic or null.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * The graphic Selmelio wears: between 1 and [MAX_LAYERS] path layers, each anchored to the pet or one
 * of its ears, optionally animated by a [Motion].
 */
@Serializable(with = GearArtSerializer::class)
data class GearArt(
    val v: Int = VERSION,
    val layers: List<Layer>,
) {

    /**
     * True exactly when problem finds nothing, so every call reruns all checks, including the JSON
     * encoding.
     */
    fun isValid(): Boolean = problem == null

    /** Why this graphic isn't valid, or null when it is. */
    val problem: String?
        get() {
            if (v != VERSION) return "v must be $VERSION"
            if (layers.size !in 1..MAX_LAYERS) return "${layers.size} layers (1–$MAX_LAYERS)"
            // Checking stops at the first failing layer, so only the lowest-indexed bad layer is
            // named, and the encoding below runs only once every layer passes.
            layers.forEachIndexed { i, layer -> layer.problem?.let { return "layer $i: $it" } }
            // The size of the encoded JSON, in UTF-8 bytes.
            val bytes = GearArtSerializer.toJson(this).toString().toByteArray().size
            // This is the same MAX_BYTES cap that validated applies to the raw input, here
            // measured on the re-encoded form.
            if (bytes > MAX_BYTES) return "$bytes bytes of JSON (at most $MAX_BYTES)"
            return null
        }

    data class Layer(
        /** An SVG path. */
        val d: String,
        val on: Anchor = Anchor.PET,
        val fill: GearColor? = null,
        /** The stroke's width. */
        val line: Double? = null,
        val stroke: GearColor? = null,
        val opacity: Double? = null,
        val motion: Motion? = null,
    ) {
        fun isValid(): Boolean = problem == null

        /** Why this layer isn't valid, or null when it is. */
        val problem: String?
            get() = when {
                // Conditions are tried in order and only the first failure is reported, so a layer
                // with both a bad path and a bad fill reports only the path.
                !isValidPath(d) -> "d isn't a valid path (${d.toByteArray().size} characters)"
                fill != null && !fill.isValid -> "fill ${fill.raw} isn't an ink name or #RRGGBB"
                stroke != null && !stroke.isValid -> "stroke ${stroke.raw} isn't an ink name or #RRGGBB"
                line != null && !within(line, 0.0, 12.0) -> "line $line is outside 0–12"
                opacity != null && !within(opacity, 0.0, 1.0) -> "opacity $opacity is outside 0–1"
                motion != null && !motion.isValid -> "motion $motion is out of range"
                else -> null
            }
    }

    enum class Anchor(val raw: String) {
        PET("pet"),
        LEFT_EAR("leftEar"),
        RIGHT_EAR("rightEar"),
        ;

        companion object {
            /**
             * Matches raw names exactly and case-sensitively; any other string, such as "LeftEar",
             * gives null.
             */
            fun fromRaw(raw: String): Anchor? = entries.firstOrNull { it.raw == raw }
        }
    }

    /** An animation applied to a layer. */
    sealed interface Motion {
        /** Whether every number of this motion is within its bounds. */
        val isValid: Boolean

        /**
         * All three motions share the 0.1–10 speed range, but amount ranges differ: 0–1 here, 0–30
         * for Sway and 0–20 for Bob.
         */
        data class Twinkle(val amount: Double, val speed: Double) : Motion {
            override val isValid: Boolean
                get() = within(amount, 0.0, 1.0) && within(speed, 0.1, 10.0)

            override fun toString(): String = "twinkle(amount: $amount, speed: $speed)"
        }

        data class Sway(
            val amount: Double,
            val speed: Double,
            /** The pivot point, as two coordinates. */
            val around: List<Double>,
            val tilt: Double = 0.0,
        ) : Motion {
            /**
             * around must hold exactly two entries, each within -60..300; a one- or three-element
             * list fails even if its values fit.
             */
            override val isValid: Boolean
                get() = within(amount, 0.0, 30.0) &&
                    within(speed, 0.1, 10.0) &&
                    within(tilt, -45.0, 45.0) &&
                    around.size == 2 &&
                    around.all { within(it, -60.0, 300.0) }

            override fun toString(): String =
                "sway(amount: $amount, speed: $speed, around: $around, tilt: $tilt)"
        }

        data class Bob(val amount: Double, val speed: Double) : Motion {
            override val isValid: Boolean
                get() = within(amount, 0.0, 20.0) && within(speed, 0.1, 10.0)

            override fun toString(): String = "bob(amount: $amount, speed: $speed)"
        }
    }

    companion object {
        const val MAX_LAYERS = 24
        const val MAX_BYTES = 16384
        const val MAX_COORDINATE = 1000.0
        /**
         * isValidPath counts this in UTF-8 bytes, so 2000 ASCII characters fit, but multi-byte
         * characters reach the cap sooner.
         */
        const val MAX_PATH_LENGTH = 2000
        const val VERSION = 1

        /** Decodes a GearArt body, reporting every failure as a [SerializationException]. */
        fun decode(json: String): GearArt =
            try {
                GearArtSerializer.fromJson(selmelioJson.parseToJsonElement(json))
            } catch (e: IllegalArgumentException) {
                // SerializationException extends IllegalArgumentException, so this catch also sees
                // it and rethrows it unchanged, while other IllegalArgumentExceptions are wrapped,
                // leaving callers one type to catch.
                throw if (e is SerializationException) e else SerializationException(e.message, e)
            }

        /** Decodes [json] and returns it only if it is within bounds and valid; null otherwise. */
        fun validated(json: String): GearArt? =
            if (json.toByteArray().size > MAX_BYTES) {
                // Oversized input is refused before any parsing is done.
                null
            } else {
                try {
                    // A decode failure becomes null, and a decoded graphic that fails isValid is
                    // dropped by the takeIf below.
                    decode(json)
                } catch (e: SerializationException) {
                    null
                }
            }?.takeIf { it.isValid() }

        /**
         * Whether [d] is an acceptable SVG path: it starts with a moveto, uses only known commands, and
         * every number is within [MAX_COORDINATE].
         */
        fun isValidPath(d: String): Boolean {
            val bytes = d.toByteArray()
            if (bytes.size !in 1..MAX_PATH_LENGTH) return false
            var i = 0

            // Masks the signed byte to 0..255, so bytes of multi-byte UTF-8 characters are never
            // letters, digits or separators and are rejected.
            fun at(j: Int) = bytes[j].toInt() and 0xFF
            fun skip() {
                // Only spaces and commas separate tokens; a tab or newline is not skipped and
                // makes the path invalid.
                while (i < bytes.size && (at(i) == ' '.code || at(i) == ','.code)) i++
            }
            fun isDigit(c: Int) = c in '0'.code..'9'.code

            /** How many numbers follow a command, or null for one SVG does not have. */
            fun arguments(command: Int): Int? =
                when ((command or 0x20).toChar()) {
                    'm', 'l', 't' -> 2
                    'h', 'v' -> 1
                    'c' -> 6
                    's', 'q' -> 4
                    'a' -> 7
                    'z' -> 0
                    else -> null
                }

            // Reads an optional sign, integer digits and an optional fraction, and needs at least
            // one digit: ".5" and "-12" pass, "-" and "." fail, and in "1e5" the e is left unread,
            // so the next read fails on it.
            fun number(): Boolean {
                skip()
                val start = i
                if (i < bytes.size && (at(i) == '+'.code || at(i) == '-'.code)) i++
                var digits = 0
                while (i < bytes.size && isDigit(at(i))) {
                    i++
                    digits++
                }
                if (i < bytes.size && at(i) == '.'.code) {
                    i++
                    while (i < bytes.size && isDigit(at(i))) {
                        i++
                        digits++
                    }
                }
                // No exponents are accepted, and the magnitude is bounded by MAX_COORDINATE.
                return digits > 0 &&
                    run {
                        val s = String(bytes, start, i - start).toDoubleOrNull()
                        // A value such as 1000.5 or -1001 exceeds MAX_COORDINATE and fails.
                        s != null && Math.abs(s) <= Double.MAX_VALUE && Math.abs(s) <= MAX_COORDINATE
                    }
            }

            fun flag(): Boolean {
                skip()
                // A flag is a single byte, so an arc may pack its flags as "11"; i advances only
                // when a 0 or 1 is found.
                return i < bytes.size && (at(i) == '0'.code || at(i) == '1'.code).also { if (it) i++ }
            }

            // An arc's fourth and fifth arguments are 0/1 flags.
            fun group(command: Int, count: Int): Boolean {
                val arc = (command or 0x20) == 'a'.code
                // Indices 3 and 4 are the arc flags and every other argument must be a number; the
                // first bad argument ends the check.
                repeat(count) { j -> if (if (arc && (j == 3 || j == 4)) !flag() else !number()) return false }
                return true
            }

            // count starts negative so that a bare number with no command before it is refused.
            var count = -1
            var command = 0
            skip()
            // After any separators, a path must begin with M or m.
            if (i >= bytes.size || (at(i) != 'M'.code && at(i) != 'm'.code)) return false
            while (true) {
                skip()
                // Ending between complete argument groups is the only way to succeed; input that
                // ends partway through a group fails inside group.
                if (i >= bytes.size) return true
                val c = at(i)
                if (c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code) {
                    // A letter sets the group size. In "M0 0 10 10", M takes 0 0, then the next
                    // pass sees the digit 1 with count 2 and reads 10 10 as a repeat of M.
                    val n = arguments(c) ?: return false
                    count = n
                    command = c
                    i++
                } else if (count <= 0 || (!isDigit(c) && c != '.'.code && c != '+'.code && c != '-'.code)) {
                    return false
                }
                // Numbers without a command letter repeat the previous command.
                if (!group(command, count)) return false
            }
        }
    }
}

/**
 * Rejects NaN and infinities before the inclusive range test, so both bounds themselves are
 * allowed values.
 */
private fun within(value: Double, lo: Double, hi: Double) =
    Math.abs(value) <= Double.MAX_VALUE && value in lo..hi
