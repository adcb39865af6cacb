/*
 * What DiaryStore keeps on this device between runs, stored as JSON through a DiaryStateStore: the
 * memories each pet has gathered here, and per couple the day a STOP_FOR_TODAY outcome stopped the
 * writing. Text that is missing or cannot be read decodes to the empty state.
 */
package com.selmelio.core

import com.selmelio.core.model.PetMemories
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.Serializable

@Serializable
data class DiaryLocalState(
    /** Memories by pet id. */
    val memories: Map<String, PetMemories> = emptyMap(),
    /** Stop marker by couple id: the day writing stopped for. */
    val practiceStop: Map<String, String> = emptyMap(),
) {
    fun encode(): String = selmelioJson.encodeToString(serializer(), this)

    companion object {
        fun decode(text: String?): DiaryLocalState {
            if (text == null) return DiaryLocalState()
            return try {
                selmelioJson.decodeFromString(serializer(), text)
            } catch (_: Exception) {
                // Unreadable state starts over empty.
                DiaryLocalState()
            }
        }
    }
}
