/*
 * Holds couple keys indexed by the lowercase hex of their key id and opens an envelope with the
 * key whose id the envelope names. openText and openJson first decode the text form, then call
 * open(), then turn the plaintext into a string or a typed value. A missing id or a parse failure
 * becomes SealError.Malformed, and an id with no key becomes SealError.UnknownKey.
 */
package com.selmelio.core.crypto

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

public class Keyring(keys: List<CoupleKey> = emptyList()) {
    /**
     * When the constructor list holds duplicate ids, the later key replaces the earlier one but
     * keeps the first one's position. add() instead keeps the first key.
     */
    private val byId = LinkedHashMap<String, CoupleKey>().apply {
        keys.forEach { put(it.keyId.hex(), it) }
    }

    public val keys: List<CoupleKey>
        get() = byId.values.toList()

    public fun add(key: CoupleKey): Boolean {
        val id = key.keyId.hex()
        if (byId.containsKey(id)) return false
        byId[id] = key
        return true
    }

    public fun open(
        envelope: ByteArray,
        context: SealContext,
        coupleId: String,
    ): ByteArray {
        val id = Envelope.keyId(envelope) ?: throw SealError.Malformed
        return byId[id.hex()]?.open(envelope, context, coupleId) ?: throw SealError.UnknownKey
    }

    public fun openText(
        sealed: String,
        context: SealContext,
        coupleId: String,
    ): String {
        val envelope = Envelope.decode(sealed) ?: throw SealError.Malformed
        val bytes = open(envelope, context, coupleId)
        return try {
            // This strict decoder reports invalid UTF-8 instead of substituting characters, and
            // that report becomes Malformed.
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (exception: CharacterCodingException) {
            throw SealError.Malformed
        }
    }

    public fun <T : Any> openJson(
        serializer: KSerializer<T>,
        sealed: String,
        context: SealContext,
        coupleId: String,
    ): T {
        val envelope = Envelope.decode(sealed) ?: throw SealError.Malformed
        val json = open(envelope, context, coupleId).decodeToString()
        return try {
            // Json's default configuration is used, so unknown keys in the plaintext fail the
            // decode and become Malformed.
            Json.decodeFromString(serializer, json)
        } catch (exception: SerializationException) {
            throw SealError.Malformed
        } catch (exception: IllegalArgumentException) {
            throw SealError.Malformed
        }
    }

    /**
     * The mask gives two lowercase hex digits for each byte; for example, byte -1 becomes "ff",
     * not "-1".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
