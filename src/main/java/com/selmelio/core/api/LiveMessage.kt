/*
 * Decodes realtime socket text frames into a closed set of typed messages that callers can switch
 * on exhaustively. The companion's parse reads the frame as a JSON tree with selmelioJson and
 * dispatches on its "type" string. Each variant is built either field by field or by handing a
 * nested object to a model serializer. Numeric ranges are normalised during parsing: squeeze
 * progress is clamped, and touch coordinates are clamped with NaN mapped to 0. Any exception while
 * decoding turns the whole frame into null, so a caller receives a message, Ignored, or null.
 */
package com.selmelio.core.api

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.GameState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Server → device messages on the realtime socket: every inbound frame is a
 * JSON object with a `"type"`.
 *
 * [parse] maps an unknown type to [Ignored] and returns null for a malformed
 * frame instead of throwing.
 */
sealed interface LiveMessage {
    /** Whether the partner is online. */
    data class Presence(val partnerOnline: Boolean) : LiveMessage

    /** Whether each partner is holding, plus the shared progress clamped to 0–1. */
    data class Squeeze(
        val meHolding: Boolean,
        val partnerHolding: Boolean,
        val progress: Double,
    ) : LiveMessage {
        /**
         * Overridden so that logging the message shows only its kind, not the holding flags or the
         * progress value.
         */
        override fun toString(): String = "LiveMessage(squeeze)"
    }

    /** Partner's touch position as 0–1 fractions of the field. */
    data class Touch(val x: Double, val y: Double) : LiveMessage {
        /**
         * Like the other overrides here, this keeps the partner's coordinates out of log output.
         */
        override fun toString(): String = "LiveMessage(touch)"
    }

    /** The partner stopped touching the field. */
    data object TouchEnd : LiveMessage

    /** A kiss from the partner's touch. */
    data object ThumbKiss : LiveMessage

    /** The couple's full live state changed. */
    data class State(val couple: CoupleState) : LiveMessage {
        /**
         * Only the kind is printed; the couple state is not included.
         */
        override fun toString(): String = "LiveMessage(state)"
    }

    /** A gesture event from the partner. */
    data class Gesture(val event: GestureEvent) : LiveMessage {
        /**
         * Only the kind is printed; the gesture event is not included.
         */
        override fun toString(): String = "LiveMessage(gesture)"
    }

    /**
     * Egg-hunt state. [opening] is null when no opening is in progress;
     * [prize] is null when there is no reward.
     */
    data class Egg(val opening: Opening?, val prize: Prize?) : LiveMessage {
        /**
         * Only the kind is printed; the opening and prize are not included.
         */
        override fun toString(): String = "LiveMessage(egg)"
    }

    /**
     * parse requires byId to be a JSON string and reads expiresAt as a double truncated toward
     * zero, so 1500.9 becomes 1500.
     */
    data class Opening(val byId: String, val expiresAt: Long) {
        /**
         * Prints expiresAt but leaves out byId.
         */
        override fun toString(): String = "Opening(expiresAt=$expiresAt)"
    }

    /**
     * itemId may be null. finish is null when the key is absent, holds a non-string value, or
     * matches no Finish rawValue.
     */
    data class Prize(val itemId: String?, val sprinkles: Int, val finish: Finish? = null) {
        /**
         * Prints sprinkles but leaves out itemId and finish.
         */
        override fun toString(): String = "Prize(sprinkles=$sprinkles)"
    }

    /**
     * Live couple-game state. [nowMs] is the server clock at send time.
     */
    data class Game(val nowMs: Double, val game: GameState) : LiveMessage {
        /**
         * Adds the game phase to the kind; the rest of the state and nowMs are left out.
         */
        override fun toString(): String = "LiveMessage(game ${game.phase})"
    }

    /** A message type this client does not handle. */
    data class Ignored(val type: String) : LiveMessage

    companion object {
        /** Parses one inbound text frame; null for anything undecodable. */
        fun parse(text: String): LiveMessage? = try {
            // jsonObject throws when the root is not an object, for example an array, and the
            // catch below turns that into null.
            val obj = selmelioJson.parseToJsonElement(text).jsonObject
            // A missing "type" throws. A non-string primitive still yields text, so a type of 5
            // becomes Ignored("5").
            when (val type = obj.getValue("type").jsonPrimitive.content) {
                "presence" -> Presence(obj.getValue("partnerOnline").jsonPrimitive.boolean)
                "squeeze" -> Squeeze(
                    meHolding = obj.getValue("meHolding").jsonPrimitive.boolean,
                    partnerHolding = obj.getValue("partnerHolding").jsonPrimitive.boolean,
                    progress = obj.getValue("progress").jsonPrimitive.double.coerceIn(0.0, 1.0),
                )
                "touch" -> Touch(
                    x = obj.getValue("x").jsonPrimitive.double.unit(),
                    y = obj.getValue("y").jsonPrimitive.double.unit(),
                )
                "touchEnd" -> TouchEnd
                "thumbkiss" -> ThumbKiss
                "state" -> State(selmelioJson.decodeFromJsonElement(
                    CoupleState.serializer(), obj.getValue("couple")))
                "gesture" -> Gesture(selmelioJson.decodeFromJsonElement(
                    GestureEvent.serializer(), obj.getValue("event")))
                "egg" -> {
                    // An absent or JSON-null "opening" gives null. A value that is present but not
                    // an object, or an opening without a string byId, throws and drops the whole
                    // frame.
                    val opening = obj["opening"]
                        ?.takeIf { it !is JsonNull }
                        ?.jsonObject
                        ?.let { Opening(
                            byId = it.getValue("byId").jsonPrimitive.also { p -> require(p.isString) }.content,
                            expiresAt = it.getValue("expiresAt").jsonPrimitive.double.toLong(),
                        ) }
                    // sprinkles is required and must be an integer, so 2.5 fails the frame. An
                    // unrecognised finish string only nulls the finish and does not fail the
                    // frame.
                    val prize = obj["prize"]
                        ?.takeIf { it !is JsonNull }
                        ?.jsonObject
                        ?.let { Prize(
                            itemId = it["itemId"]?.takeIf { x -> x !is JsonNull }
                                ?.jsonPrimitive?.also { p -> require(p.isString) }?.content,
                            sprinkles = it.getValue("sprinkles").jsonPrimitive.int,
                            finish = (it["finish"] as? JsonPrimitive)?.takeIf { x -> x.isString }
                                ?.content?.let { raw -> Finish.entries.firstOrNull { f -> f.rawValue == raw } },
                        ) }
                    // If neither key is present, this builds Egg(null, null), which is still a
                    // valid message.
                    Egg(opening, prize)
                }
                "game" -> Game(
                    nowMs = obj.getValue("now").jsonPrimitive.double,
                    game = selmelioJson.decodeFromJsonElement(
                        GameState.serializer(), obj.getValue("game")),
                )
                else -> Ignored(type) // unknown type ⇒ ignored
            }
        } catch (e: Exception) {
            // Catches any Exception, including missing keys, wrong JSON kinds, serializer failures
            // and failed require checks. Throwables that are not Exceptions still propagate.
            null
        }

        /** Clamps to 0…1; NaN maps to 0. */
        private fun Double.unit(): Double = if (isNaN()) 0.0 else coerceIn(0.0, 1.0)
    }
}
