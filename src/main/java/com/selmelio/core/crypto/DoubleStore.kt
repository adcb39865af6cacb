/*
 * wraps a [SecretStore] to keep each follow's double secret together with the couple id that owns
 * it, plus one pending link; keys are rebuilt from the stored secret on each read.
 */
package com.selmelio.core.crypto

/** per-follow double keys and the pending double link, kept in [SecretStore]. */
public class DoubleStore(private val secrets: SecretStore) {

    public fun save(key: DoubleKey, coupleId: String) {
        secrets.saveDouble(key.followId, key.secret, coupleId)
    }

    /**
     * a stored secret that isn't 32 bytes makes this return null instead of throwing.
     */
    public fun key(followId: String): DoubleKey? {
        val record = secrets.double(followId) ?: return null
        return try {
            DoubleKey(record.first, followId)
        } catch (_: DoubleKeyError) {
            null
        }
    }

    public fun owner(followId: String): String? = secrets.double(followId)?.second

    public fun delete(followId: String) {
        secrets.deleteDouble(followId)
    }

    /**
     * sorted so callers get a stable order whatever order the store's map has.
     */
    public fun followIds(coupleId: String): List<String> =
        secrets.doubleFollowIds().filterValues { it == coupleId }.keys.sorted()

    public fun savePending(code: String, secret: ByteArray, coupleId: String?) {
        if (secret.size != DoubleKey.SECRET_LENGTH) throw DoubleKeyError.BadSecretLength
        secrets.savePendingDouble(code, secret, coupleId)
    }

    /**
     * a pending record saved with a null couple id is not returned here.
     */
    public fun pending(): PendingDouble? =
        secrets.pendingDouble()?.let { (code, secret, owner) ->
            owner?.let { PendingDouble(code, secret, it) }
        }

    public fun pending(coupleId: String): PendingDouble? = pending()?.takeIf { it.coupleId == coupleId }

    public fun deletePending() {
        secrets.deletePendingDouble()
    }
}
