/*
 * Converts GameState to and from a free-form JSON object, and works only with the Json format
 * because it casts the decoder and encoder to their Json types. Decoding reads the whole element
 * at once and pulls each field through the str, num and int helpers, which check the primitive's
 * kind. A field with the wrong type therefore becomes null or a default rather than an error. Only
 * a non-object payload or a missing string gameId throws. Encoding writes phaseRaw and reasonRaw
 * back when they are set, so values this model does not recognise survive a decode and encode
 * round trip.
 */
package com.selmelio.core.model

import kotlin.math.floor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

object GameStateSerializer : KSerializer<GameState> {
    private val delegate: KSerializer<JsonObject> = JsonObject.serializer()
    /**
     * The descriptor is borrowed from JsonObject because the wire shape is an arbitrary object,
     * not a generated class layout.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    /**
     * Returns content only for quoted strings, so a numeric 5 or a JSON null under the key yields
     * null.
     */
    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun num(o: JsonObject, k: String): Double? =
        (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /**
     * intOrNull rejects fractions and out-of-range values, so 2.5 or 3000000000 both yield null.
     */
    private fun int(o: JsonObject, k: String): Int? =
        (o[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    override fun deserialize(decoder: Decoder): GameState {
        // A decoder from a non-Json format fails this cast with ClassCastException, not
        // SerializationException.
        val els = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject
            ?: throw SerializationException("game is not an object")
        val gameId = str(els, "gameId") ?: throw SerializationException("no gameId")
        val phaseRaw = str(els, "phase")
        val reasonRaw = str(els, "reason")
        // Any non-integer score discards the whole map.
        val scores: Map<String, Int> = (els["scores"] as? JsonObject)?.let { m ->
            val out = LinkedHashMap<String, Int>()
            for ((k, v) in m) {
                val p = v as? JsonPrimitive ?: return@let null
                if (p.isString) return@let null
                out[k] = p.intOrNull ?: return@let null
            }
            out
        } ?: emptyMap()
        val balloon = (els["balloon"] as? JsonObject)?.let { o ->
            val from = str(o, "from"); val toId = str(o, "toId")
            val sentAt = num(o, "sentAt"); val arrivesAt = num(o, "arrivesAt")
            // The balloon is kept only if all four fields are valid, so a string sentAt drops the
            // whole balloon.
            if (from != null && toId != null && sentAt != null && arrivesAt != null)
                GameState.Balloon(from, toId, sentAt, arrivesAt) else null
        }
        // Any non-string value makes claimed null.
        val claimed = (els["claimed"] as? JsonObject)?.let { m ->
            val out = LinkedHashMap<String, String>()
            for ((k, v) in m) {
                val p = v as? JsonPrimitive ?: return@let null
                if (!p.isString) return@let null
                out[k] = p.content
            }
            out
        }
        // Unlike balloon, a copycat object is kept even when every field is invalid, with each bad
        // field null on its own.
        val copycat = (els["copycat"] as? JsonObject)?.let { o ->
            GameState.Copycat(int(o, "round"), str(o, "turnId"),
                int(o, "copied"), num(o, "showUntil"))
        }
        // Seed must be a whole number in the unsigned 32-bit range.
        val seed = num(els, "seed")
            ?.takeIf { it >= 0 && it <= 0xFFFF_FFFFL.toDouble() && it == floor(it) }?.toLong()
        // A phase that is absent or unmatched falls back to UNKNOWN, while phaseRaw keeps the
        // original string.
        return GameState(
            gameId = gameId,
            phase = GameState.Phase.entries.firstOrNull { it.raw == phaseRaw && it != GameState.Phase.UNKNOWN } ?: GameState.Phase.UNKNOWN,
            invitedBy = str(els, "invitedBy") ?: "",
            expiresAt = num(els, "expiresAt"),
            startsAt = num(els, "startsAt"),
            endsAt = num(els, "endsAt"),
            bops = int(els, "bops") ?: 0,
            drops = int(els, "drops") ?: 0,
            scores = scores, balloon = balloon, seed = seed,
            claimed = claimed, copycat = copycat,
            reason = reasonRaw?.let {
                // An absent reason stays null, but an unrecognised string such as "timeout2"
                // becomes UNKNOWN.
                GameState.Reason.entries.firstOrNull { e -> e.raw == it } ?: GameState.Reason.UNKNOWN
            },
            phaseRaw = phaseRaw, reasonRaw = reasonRaw
        )
    }

    override fun serialize(encoder: Encoder, value: GameState) {
        val els = buildJsonObject {
            put("gameId", value.gameId)
            // The stored raw string wins over the enum, so an UNKNOWN phase is written back as
            // whatever was read.
            put("phase", value.phaseRaw ?: value.phase.raw)
            put("invitedBy", value.invitedBy)
            value.expiresAt?.let { put("expiresAt", it) }
            value.startsAt?.let { put("startsAt", it) }
            value.endsAt?.let { put("endsAt", it) }
            put("bops", value.bops)
            put("drops", value.drops)
            // Scores are always written, even as an empty object, while balloon, seed, claimed and
            // copycat are omitted when null.
            put("scores", buildJsonObject { for ((k, v) in value.scores) put(k, v) })
            value.balloon?.let { b ->
                put("balloon", buildJsonObject {
                    put("from", b.from); put("toId", b.toId)
                    put("sentAt", b.sentAt); put("arrivesAt", b.arrivesAt); })
            }
            // A seed of 12 decoded from 12.0 is written back as the integer 12.
            value.seed?.let { put("seed", it) }
            value.claimed?.let { m ->
                put("claimed", buildJsonObject { for ((k, v) in m) put(k, v) })
            }
            value.copycat?.let { c ->
                put("copycat", buildJsonObject {
                    c.round?.let { put("round", it) }
                    c.turnId?.let { put("turnId", it) }
                    c.copied?.let { put("copied", it) }
                    // A copycat whose fields are all null is still written as an empty object,
                    // which decodes back to the same all-null copycat.
                    c.showUntil?.let { put("showUntil", it) }; })
            }
            (value.reasonRaw ?: value.reason?.raw)?.let { put("reason", it) }
        }
        (encoder as JsonEncoder).encodeJsonElement(els)
    }
}
