/*
 * Declares a per-couple key store, where keys reads back what add and remove change for that
 * coupleId.
 */
package com.selmelio.app.pet

/** Locally-uploaded voice clip keys, kept per couple. */
interface VoiceUploadStore {
    fun keys(coupleId: String): List<String>
    fun add(key: String, coupleId: String)
    fun remove(key: String, coupleId: String)
}
