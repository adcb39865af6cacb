/*
 * Keeps upload keys per couple id in memory. Add skips keys already listed, and every write
 * replaces that couple's list with a new one.
 */
package com.selmelio.app.pet

/** The voice-upload ledger kept in memory. */
class InMemoryVoiceUploads : VoiceUploadStore {
    private val map = java.util.LinkedHashMap<String, List<String>>()
    override fun keys(coupleId: String): List<String> = map[coupleId].orEmpty()
    override fun add(key: String, coupleId: String) {
        if (key !in keys(coupleId)) map[coupleId] = keys(coupleId) + key
    }
    override fun remove(key: String, coupleId: String) {
        map[coupleId] = keys(coupleId) - key
    }
}
