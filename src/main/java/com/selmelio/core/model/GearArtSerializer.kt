/*
 * Reads and writes GearArt as a JSON object through kotlinx.serialization's Json encoder and
 * decoder, not through the descriptor. Decoding runs fromJson, then layer, then motion, and each
 * step checks its own key set with obj. Any unexpected key, type or value stops decoding at once
 * with a SerializationException from bad. Encoding mirrors this with toJson, layerJson and
 * motionJson, and number writes whole-valued doubles as integers so the output reads back to the
 * same values.
 */
package com.selmelio.core.model

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wire format, one object and nothing else:
 *
 *     { "v": 1, "layers": [ { "d": "...", "on": "body", … }, … ] }
 *
 * Strictness here means rejecting unknown keys and unknown kinds loudly.
 */
object GearArtSerializer : KSerializer<GearArt> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("GearArt", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: GearArt) {
        // The cast works only under the Json format; any other encoder throws ClassCastException
        // before anything is written.
        encoder as JsonEncoder
        encoder.encodeJsonElement(toJson(value))
    }

    override fun deserialize(decoder: Decoder): GearArt {
        decoder as JsonDecoder
        return fromJson(decoder.decodeJsonElement())
    }

    /**
     * Returning Nothing lets bad stand as an expression after ?: and in if branches.
     * SerializationException extends IllegalArgumentException, so a caller catching the latter
     * also catches these failures.
     */
    private fun bad(message: String): Nothing = throw SerializationException(message)

    /**
     * Only the first key outside allowed is reported; missing keys are caught later by the str and
     * num reads.
     */
    private fun obj(e: JsonElement, allowed: Set<String>): JsonObject {
        if (e !is JsonObject) bad("expected an object")
        val unknown = e.keys.firstOrNull { it !in allowed }
        if (unknown != null) bad("unknown key $unknown")
        return e
    }

    private fun str(e: JsonElement?): String =
        if (e is JsonPrimitive && e.isString) e.content else bad("expected a string")

    private fun num(e: JsonElement?): Double =
        if (e is JsonPrimitive && !e.isString) e.content.toDoubleOrNull() ?: bad("expected a number")
        else bad("expected a number")

    /**
     * Maps an explicit JSON null to absence, so "fill": null decodes the same as leaving fill out.
     */
    private fun opt(obj: JsonObject, key: String): JsonElement? =
        obj[key]?.takeUnless { it is JsonNull }

    fun fromJson(e: JsonElement): GearArt {
        val root = obj(e, setOf("v", "layers"))
        // A number; a float where an int is required is a decode failure.
        val version = (root["v"] as? JsonPrimitive)?.takeIf { !it.isString }
            ?: bad("v must be a number")
        // toIntOrNull rejects "1.0" and "1e0", so only a plain integer literal passes.
        val v = version.content.toIntOrNull() ?: bad("v must be an integer")
        if (v != 1) bad("unknown art version $v")
        val layers = root["layers"] as? JsonArray ?: bad("layers must be an array")
        // An empty array or 25 layers fails, while 1 and 24 both pass.
        if (layers.size !in 1..24) bad("1–24 layers")
        return GearArt(v, layers.map(::layer))
    }

    private fun layer(e: JsonElement): GearArt.Layer {
        val o = obj(e, setOf("d", "on", "fill", "line", "stroke", "opacity", "motion"))
        return GearArt.Layer(
            d = str(o["d"]),
            on = GearArt.Anchor.fromRaw(str(o["on"])) ?: bad("unknown anchor"),
            fill = opt(o, "fill")?.let { GearColor(str(it)) },
            line = opt(o, "line")?.let { num(it) },
            stroke = opt(o, "stroke")?.let { GearColor(str(it)) },
            opacity = opt(o, "opacity")?.let { num(it) },
            motion = opt(o, "motion")?.let(::motion),
        )
    }

    private fun motion(e: JsonElement): GearArt.Motion {
        if (e !is JsonObject) bad("motion must be an object")
        // kind, amount and speed are read before the key check because the allowed key set depends
        // on kind. If one of them is missing or mistyped, decoding fails here.
        val kind = str(e["kind"])
        val amount = num(e["amount"])
        val speed = num(e["speed"])
        return when (kind) {
            "sway" -> {
                obj(e, setOf("kind", "amount", "speed", "around", "tilt"))
                val around = (e["around"] as? JsonArray ?: bad("around must be an array")).map(::num)
                // tilt is optional and defaults to 0.0; around has no length check, so an empty
                // array is accepted.
                GearArt.Motion.Sway(amount, speed, around, opt(e, "tilt")?.let(::num) ?: 0.0)
            }
            "bob" -> { obj(e, setOf("kind", "amount", "speed")); GearArt.Motion.Bob(amount, speed) }
            "twinkle" -> { obj(e, setOf("kind", "amount", "speed")); GearArt.Motion.Twinkle(amount, speed) }
            else -> bad("unknown motion $kind")
        }
    }

    /**
     * Whole values below 1e15 in magnitude become Long, so 2.0 is written as 2 while 2.5, NaN and
     * 1e20 stay Double; num reads 2 back as 2.0.
     */
    private fun number(x: Double): JsonPrimitive =
        JsonPrimitive(if (x.isFinite() && x == floor(x) && abs(x) < 1e15) x.toLong() else x)

    fun toJson(art: GearArt): JsonObject = buildJsonObject {
        put("v", art.v)
        put("layers", JsonArray(art.layers.map(::layerJson)))
    }

    /**
     * Null optional fields are left out instead of written as null, which opt treats the same on
     * decode.
     */
    private fun layerJson(l: GearArt.Layer): JsonObject = buildJsonObject {
        put("d", l.d)
        put("on", l.on.raw)
        l.fill?.let { put("fill", it.raw) }
        l.line?.let { put("line", number(it)) }
        l.stroke?.let { put("stroke", it.raw) }
        l.opacity?.let { put("opacity", number(it)) }
        l.motion?.let { put("motion", motionJson(it)) }
    }

    private fun motionJson(m: GearArt.Motion): JsonObject = buildJsonObject {
        when (m) {
            is GearArt.Motion.Sway -> {
                put("kind", "sway"); put("amount", number(m.amount)); put("speed", number(m.speed))
                put("around", JsonArray(m.around.map(::number))); put("tilt", number(m.tilt))
            }
            is GearArt.Motion.Bob -> {
                put("kind", "bob"); put("amount", number(m.amount)); put("speed", number(m.speed))
            }
            is GearArt.Motion.Twinkle -> {
                put("kind", "twinkle"); put("amount", number(m.amount)); put("speed", number(m.speed))
            }
        }
    }
}
