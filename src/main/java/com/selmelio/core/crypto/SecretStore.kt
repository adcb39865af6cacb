/*
 * Keeps the device's secret state (identity key, couple keys, link-unlock secrets, fingerprints,
 * session token, double and invite material) as one JSON payload sealed with AES-GCM in a single
 * file. Every public member takes the same lock and calls read, which decrypts and decodes the
 * whole payload. Mutators then build a changed copy and hand it to write. write re-encrypts the
 * payload under the provider's key and swaps it in through a temporary file. Binary values are
 * held as base64url strings, and entries that fail to decode are skipped when accessed.
 */
package com.selmelio.core.crypto

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import java.security.cert.CertificateException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Sealed local store for the identity, couple keys, pins, and double payloads. */
public class SecretStore(
    directory: File,
    private val keys: SecretKeyProvider,
) {
    /**
     * The sealed envelope; write replaces the whole file on every change rather than editing it in
     * place.
     */
    private val file = File(directory, FILE_NAME)
    /**
     * Staging file in the same directory; write fills and syncs it before moving it over the
     * sealed file, so a reader sees either the old or the new envelope.
     */
    private val temp = File(directory, "$FILE_NAME.tmp")
    /**
     * One monitor serializes every read-modify-write cycle in this instance; a second instance
     * over the same directory would not share it.
     */
    private val lock = Any()

    /** Loads or creates the local identity. */
    public fun identity(): IdentityKey = synchronized(lock) {
        // read has already checked that a stored identity decodes, so only an absent identity
        // leads to generation and persistence; later calls then return the same key.
        val payload = read()
        val raw = payload.identity?.base64UrlBytes()
        // synchronized is inline, so this return leaves identity() directly and skips the write.
        if (raw != null) return IdentityKey(raw)
        val created = IdentityKey()
        write(payload.copy(identity = created.rawRepresentation.base64Url()))
        created
    }

    /** Existing identity, without creating one as a side effect. */
    public fun existingIdentity(): IdentityKey? = synchronized(lock) {
        try {
            // A SealError raised while rebuilding the key yields null instead of propagating.
            read().identity?.base64UrlBytes()?.let { IdentityKey(it) }
        } catch (e: SealError) {
            null
        }
    }

    /** Restorable couple keys, newest first. */
    public fun coupleKeysNewestFirst(): List<CoupleKey> = synchronized(lock) {
        // store and adopt append new keys at the end, so the list is oldest first and asReversed
        // yields newest first; entries that fail restore are dropped.
        read().coupleKeys.asReversed().mapNotNull(::restore)
    }

    /** Verified partner fingerprints by couple id. */
    public fun verifiedMap(): Map<String, String> = synchronized(lock) { read().verified }

    /** Replaces the identity, merges in the given couple keys and verified fingerprints. */
    public fun adopt(
        identity: IdentityKey,
        keys: List<CoupleKey>,
        verified: Map<String, String>,
    ) = synchronized(lock) {
        val current = read()
        // distinct drops repeats in the input. Stored copies of adopted keys are removed and then
        // re-appended in reverse, so adopted keys become the newest. Example: stored [A,B], adopt
        // [B,C] gives [A] + [C,B] = [A,C,B], read newest first as B,C,A. Merged verified entries
        // win over stored ones for the same couple id.
        val encodedKeys = keys.map { it.rawRepresentation.base64Url() }.distinct()
        val encodedIdentity = identity.rawRepresentation.base64Url()
        val oldKeys = current.coupleKeys.filterNot(encodedKeys::contains)
        write(current.copy(
            identity = encodedIdentity,
            coupleKeys = oldKeys + encodedKeys.asReversed(),
            verified = current.verified + verified,
        ))
    }

    /** Keyring of all restorable couple keys. */
    public fun keyring(): Keyring = synchronized(lock) {
        Keyring(read().coupleKeys.mapNotNull(::restore))
    }

    /** Adds couple keys that are not stored yet. */
    public fun store(keys: List<CoupleKey>) = synchronized(lock) {
        val current = read()
        // Existing keys keep their positions. Because each accepted value is added to this list,
        // duplicates within the input are also stored once.
        val encoded = current.coupleKeys.toMutableList()
        keys.forEach { key ->
            val value = key.rawRepresentation.base64Url()
            if (value !in encoded) encoded += value
        }
        write(current.copy(coupleKeys = encoded))
    }

    /** Creates or rereads the stable link-unlock secret for a partner label. */
    public fun linkSecret(label: String, bond: String? = null): ByteArray = synchronized(lock) {
        val current = read()
        // The first secret with this label that decodes is returned unchanged. If the stored value
        // does not decode, a new secret is appended under the same label.
        current.secrets.firstOrNull { it.label == label }?.secret?.base64UrlBytes()?.let { return it }
        val next = PairingProof.make()
        write(current.copy(
            secrets = (current.secrets + Secret(label, next.base64Url(), bond)).takeLast(MAX_LINK_SECRETS),
        ))
        next
    }

    /** All recoverable link-unlock secrets. */
    public fun getLinkSecrets(): List<ByteArray> = synchronized(lock) {
        // Entries whose value does not decode are omitted.
        read().secrets.mapNotNull { it.secret.base64UrlBytes() }
    }

    /** All recoverable link-unlock secrets with their known bond. */
    public val linkSecretRecords: List<PairingProof.LinkSecret> get() = synchronized(lock) {
        read().secrets.mapNotNull { secret ->
            secret.secret.base64UrlBytes()?.let { PairingProof.LinkSecret(it, secret.bond) }
        }
    }

    /** Marks a link secret that has no bond yet with the given bond. */
    public fun claimLinkSecret(secret: ByteArray, bond: String) = synchronized(lock) {
        val current = read()
        val encoded = secret.base64Url()
        // Matching is done on the base64url form, so the bytes must equal the stored secret
        // exactly.
        val index = current.secrets.indexOfFirst { it.secret == encoded }
        // An unknown secret, or one already bonded, leaves the file untouched, so a bond is
        // assigned at most once.
        if (index < 0 || current.secrets[index].bond != null) return@synchronized
        val updated = current.secrets.toMutableList().also {
            it[index] = Secret(it[index].label, it[index].secret, bond)
        }
        write(current.copy(secrets = updated))
    }

    /** Fingerprint confirmed for a couple. */
    public fun verifiedFingerprint(coupleId: String): String? = synchronized(lock) {
        read().verified[coupleId]
    }

    /** Records a user-confirmed fingerprint; `null` clears it. */
    public fun setVerified(coupleId: String, fingerprint: String?) = synchronized(lock) {
        val current = read()
        // with removes the entry when fingerprint is null and otherwise inserts or overwrites it.
        write(current.copy(verified = current.verified.with(coupleId, fingerprint)))
    }

    /** Last fingerprint observed on this device. */
    public fun lastSeenFingerprint(coupleId: String): String? = synchronized(lock) {
        read().lastSeen[coupleId]
    }

    /** Records the last fingerprint observed on this device; `null` clears it. */
    public fun setLastSeen(coupleId: String, fingerprint: String?) = synchronized(lock) {
        val current = read()
        write(current.copy(lastSeen = current.lastSeen.with(coupleId, fingerprint)))
    }

    /** Stored session token, or `null`. */
    public var session: String?
        get() = synchronized(lock) { read().session }
        set(value) = synchronized(lock) {
            // The setter rereads before writing, so no other field is lost.
            write(read().copy(session = value))
        }

    /** Stores the first partner key seen for a couple; returns whether it was stored. */
    public fun recordPartnerKeyIfFirst(coupleId: String, key: String): Boolean = synchronized(lock) {
        val current = read()
        // First write wins: later keys for the same couple are ignored and the result is false.
        if (coupleId in current.firstPartnerKeys) return false
        write(current.copy(firstPartnerKeys = current.firstPartnerKeys + (coupleId to key)))
        true
    }

    /** First partner public key observed for a couple. */
    public fun firstPartnerKey(coupleId: String): String? = synchronized(lock) {
        read().firstPartnerKeys[coupleId]
    }

    /** Remembers an intentionally rejected partner key. */
    public fun addRejected(coupleId: String, fingerprint: String) = synchronized(lock) {
        val current = read()
        val existing = current.rejected[coupleId].orEmpty()
        // Skipping duplicates keeps each fingerprint at most once per couple and avoids an
        // unneeded write.
        if (fingerprint in existing) return@synchronized
        write(current.copy(rejected = current.rejected + (coupleId to existing + fingerprint)))
    }

    /** Whether a partner key was previously rejected. */
    public fun isRejected(coupleId: String, fingerprint: String): Boolean = synchronized(lock) {
        fingerprint in read().rejected[coupleId].orEmpty()
    }

    /** Persists invite binder material for a bond; links without an invite code are ignored. */
    public fun setPendingCheck(bondId: String, link: PairingLink, wrap: String?) = synchronized(lock) {
        // Only Invite links that carry a code are persisted; any other link returns without
        // writing. A later call for the same bondId replaces the earlier entry.
        val invite = link.kind as? PairingLink.Kind.Invite ?: return@synchronized
        val code = invite.code ?: return@synchronized
        val current = read()
        write(current.copy(pendingChecks = current.pendingChecks + (bondId to StoredCheck(
            code = code,
            publicKey = link.publicKey.base64Url(),
            secret = link.secret.base64Url(),
            wrap = wrap,
        ))))
    }

    /** Previously persisted binder material for a bond. */
    public fun pendingCheck(bondId: String): Pair<PairingLink, String?>? = synchronized(lock) {
        // Stored fields are decoded back into an Invite link, paired with the optional wrap.
        read().pendingChecks[bondId]?.let { stored ->
            PairingLink(
                kind = PairingLink.Kind.Invite(stored.code),
                publicKey = stored.publicKey.base64UrlBytes()!!,
                secret = stored.secret.base64UrlBytes()!!,
            ) to stored.wrap
        }
    }

    /** Removes binder material for a bond. */
    public fun clearPendingCheck(bondId: String) = synchronized(lock) {
        val current = read()
        if (bondId !in current.pendingChecks) return@synchronized
        write(current.copy(pendingChecks = current.pendingChecks - bondId))
    }

    /** Stores the double secret and couple for a follow id. */
    internal fun saveDouble(followId: String, secret: ByteArray, coupleId: String) = synchronized(lock) {
        val current = read()
        // A later save for the same followId overwrites the previous entry.
        write(current.copy(doubles = current.doubles + (followId to StoredDouble(secret.base64Url(), coupleId))))
    }

    /** Double secret and couple for a follow id. */
    internal fun double(followId: String): Pair<ByteArray, String>? = synchronized(lock) {
        read().doubles[followId]?.let { stored ->
            val secret = try {
                stored.secret.base64UrlBytes()
            } catch (e: SealError) {
                null
            }
            secret?.let { it to stored.couple }
        }
    }

    /** Removes double material for a follow. */
    internal fun deleteDouble(followId: String) = synchronized(lock) {
        val current = read()
        if (followId !in current.doubles) return@synchronized
        write(current.copy(doubles = current.doubles - followId))
    }

    /** Follow id mapped to its couple id. */
    internal fun doubleFollowIds(): Map<String, String> = synchronized(lock) {
        read().doubles.mapValues { it.value.couple }
    }

    /** Persists a pending double. */
    internal fun savePendingDouble(code: String, secret: ByteArray, coupleId: String?) = synchronized(lock) {
        // Only one pending double exists; saving replaces any earlier one.
        write(read().copy(pendingDouble = StoredPending(code, secret.base64Url(), coupleId)))
    }

    /** Pending double code, secret, and couple id. */
    internal fun pendingDouble(): Triple<String, ByteArray, String?>? = synchronized(lock) {
        read().pendingDouble?.let { pending ->
            val secret = try {
                pending.secret.base64UrlBytes()
            } catch (e: SealError) {
                null
            }
            secret?.let { Triple(pending.code, it, pending.couple) }
        }
    }

    /** Removes the pending double. */
    internal fun deletePendingDouble() = synchronized(lock) {
        val current = read()
        // Returning early avoids re-encrypting an unchanged payload.
        if (current.pendingDouble == null) return@synchronized
        write(current.copy(pendingDouble = null))
    }

    /** Whether no recoverable local secret payload is stored. */
    public val isEmpty: Boolean get() = synchronized(lock) { read().isBlank }

    /** Deletes the sealed file, its temporary file, and the sealing key. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    public fun deleteEverything() = synchronized(lock) {
        // The results of File.delete are ignored, so missing files are not an error; only
        // deleteKey can throw the declared exceptions.
        file.delete()
        temp.delete()
        keys.deleteKey()
    }

    /**
     * Every field has a default, so JSON missing a field decodes to that default. With the default
     * Json settings, fields equal to their defaults are not written.
     */
    @Serializable
    private class Payload(
        val v: Int = 1,
        val identity: String? = null,
        val coupleKeys: List<String> = emptyList(),
        val secrets: List<Secret> = emptyList(),
        val verified: Map<String, String> = emptyMap(),
        val lastSeen: Map<String, String> = emptyMap(),
        val session: String? = null,
        val doubles: Map<String, StoredDouble> = emptyMap(),
        val pendingDouble: StoredPending? = null,
        val firstPartnerKeys: Map<String, String> = emptyMap(),
        val rejected: Map<String, List<String>> = emptyMap(),
        val pendingChecks: Map<String, StoredCheck> = emptyMap(),
    ) {
        /**
         * A fixed toString keeps payload contents out of any printed form; the nested types do the
         * same.
         */
        override fun toString(): String = "Payload"
        /**
         * True only when every stored field is null or empty; v is not considered.
         */
        val isBlank: Boolean
            get() = identity == null &&
                coupleKeys.isEmpty() &&
                secrets.isEmpty() &&
                verified.isEmpty() &&
                lastSeen.isEmpty() &&
                session == null &&
                doubles.isEmpty() &&
                pendingDouble == null &&
                firstPartnerKeys.isEmpty() &&
                rejected.isEmpty() &&
                pendingChecks.isEmpty()
    }

    /**
     * One link-unlock secret, found by label. The value is base64url, and bond stays null until
     * claimLinkSecret sets it.
     */
    @Serializable
    private class Secret(
        val label: String,
        val secret: String,
        val bond: String? = null,
    )

    /**
     * Invite binder material for a bond. Key and secret are base64url, and wrap is stored as
     * given.
     */
    @Serializable
    private class StoredCheck(
        val code: String,
        val publicKey: String,
        val secret: String,
        val wrap: String? = null,
    ) {
        override fun toString(): String = "StoredCheck"
    }

    /**
     * Base64url double secret with the couple id it belongs to.
     */
    @Serializable
    private class StoredDouble(val secret: String, val couple: String) {
        override fun toString(): String = "StoredDouble"
    }

    /**
     * Pending double: code, base64url secret and an optional couple id.
     */
    @Serializable
    private class StoredPending(
        val code: String,
        val secret: String,
        val couple: String? = null,
    ) {
        override fun toString(): String = "StoredPending"
    }

    /**
     * Returns null instead of throwing when the string does not decode or the key constructor
     * raises SealError.
     */
    private fun restore(encoded: String): CoupleKey? =
        try {
            encoded.base64UrlBytes()?.let(::CoupleKey)
        } catch (e: SealError) {
            null
        }

    private fun Map<String, String>.with(couple: String, fingerprint: String?): Map<String, String> =
        if (fingerprint == null) this - couple else this + (couple to fingerprint)

    /** Returns a payload with the given fields replaced, keeping the format version. */
    private fun Payload.copy(
        identity: String? = this.identity,
        coupleKeys: List<String> = this.coupleKeys,
        secrets: List<Secret> = this.secrets,
        verified: Map<String, String> = this.verified,
        lastSeen: Map<String, String> = this.lastSeen,
        session: String? = this.session,
        doubles: Map<String, StoredDouble> = this.doubles,
        pendingDouble: StoredPending? = this.pendingDouble,
        firstPartnerKeys: Map<String, String> = this.firstPartnerKeys,
        rejected: Map<String, List<String>> = this.rejected,
        pendingChecks: Map<String, StoredCheck> = this.pendingChecks,
    ): Payload = Payload(
        v,
        identity,
        coupleKeys,
        secrets,
        verified,
        lastSeen,
        session,
        doubles,
        pendingDouble,
        firstPartnerKeys,
        rejected,
        pendingChecks,
    )

    /**
     * Any failure maps to an empty Payload. Reading never creates a key; only write asks the
     * provider to create one.
     */
    private fun read(): Payload {
        return try {
            if (!file.isFile) return Payload()
            val key = keys.existingKey() ?: return Payload()
            val bytes = file.readBytes()
            // Missing, wrong-version, and undecryptable data are recoverable as empty.
            if (bytes.size < 1 + IV_LENGTH + TAG_BYTES || bytes[0] != VERSION) return Payload()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length is given in bits (16 × 8 = 128), and the IV is read in place from
            // bytes 1 to 12.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BYTES * 8, bytes, 1, IV_LENGTH),
            )
            // The AAD must match the one used in write, otherwise tag verification fails.
            cipher.updateAAD(AAD)
            // Everything from offset 13 is ciphertext plus tag; doFinal checks the tag before
            // returning plaintext.
            val plain = cipher.doFinal(bytes, 1 + IV_LENGTH, bytes.size - 1 - IV_LENGTH)
            val payload = JSON.decodeFromString<Payload>(plain.toString(Charsets.UTF_8))
            // Stored keys are validated up front. One identity or couple key that fails to decode
            // throws Malformed, which is caught below, and the whole payload is then read as
            // empty.
            payload.identity?.let { it.base64UrlBytes()?.let { raw -> IdentityKey(raw) } ?: throw SealError.Malformed }
            payload.coupleKeys.forEach { encoded ->
                encoded.base64UrlBytes()?.let(::CoupleKey) ?: throw SealError.Malformed
            }
            payload
        } catch (e: GeneralSecurityException) {
            Payload()
        } catch (e: IOException) {
            Payload()
        } catch (e: SerializationException) {
            Payload()
        } catch (e: IllegalArgumentException) {
            Payload()
        } catch (e: IllegalStateException) {
            Payload()
        } catch (e: ProviderException) {
            Payload()
        } catch (e: SealError) {
            Payload()
        }
    }

    private fun write(payload: Payload) {
        // The cipher is set up without an IV, so the provider generates one, read back via
        // cipher.iv for the envelope.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keys.getOrCreateKey())
        cipher.updateAAD(AAD)
        val plain = JSON.encodeToString(payload).toByteArray(Charsets.UTF_8)
        val sealed = cipher.doFinal(plain)
        // The layout matches what read expects: version byte, IV, then ciphertext with tag.
        val envelope = byteArrayOf(VERSION) + cipher.iv + sealed
        FileOutputStream(temp).use { output ->
            output.write(envelope)
            // Syncing pushes the bytes to storage before the move, so the renamed file is
            // complete.
            output.fd.sync()
        }
        try {
            // An atomic move replaces the sealed file in one step. The fallback still replaces it,
            // but without the atomic guarantee.
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    public companion object {
        /**
         * The file name and key alias share one value.
         */
        public const val FILE_NAME: String = "selmelio.secrets"
        public const val KEY_ALIAS: String = "selmelio.secrets"
        /** Number of link secrets kept; older ones are dropped. */
        public const val MAX_LINK_SECRETS: Int = 12

        /**
         * Envelopes whose first byte differs from VERSION are read as empty.
         */
        private const val VERSION: Byte = 1
        /**
         * 12 bytes is the IV length read expects from the provider-generated IV.
         */
        private const val IV_LENGTH = 12
        /**
         * A 16-byte tag, passed to GCMParameterSpec as 128 bits.
         */
        private const val TAG_BYTES = 16
        /**
         * Bound into the tag on both seal and open, so data sealed under other associated data
         * fails to decrypt.
         */
        private val AAD = "selmelio.secrets v1".toByteArray(Charsets.UTF_8)
        /**
         * ignoreUnknownKeys lets files with extra fields still decode, dropping those fields on
         * the next write.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
