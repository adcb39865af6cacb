/*
 * Builds outgoing play messages as JSON objects. The companion factories set only the fields each
 * action uses, and json() always writes type and action.
 */
package com.selmelio.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** A play action; [json] renders it as a message of type `play`. */
data class PlayFrame(
    val action: Action,
    val game: GameId? = null,
    val lane: Int? = null,
    val pad: CopycatPad? = null,
) {
    enum class Action(val raw: String) { INVITE("invite"), ACCEPT("accept"), QUIT("quit"), TAP("tap") }

    fun json(): JsonObject = buildJsonObject {
        put("type", JsonPrimitive("play"))
        put("action", JsonPrimitive(action.raw))
        // Null fields are left out of the object rather than written as JSON null, so tap(lane =
        // 2) yields type play, action tap and lane 2, with no game or pad keys.
        game?.let { put("game", JsonPrimitive(it.raw)) }
        lane?.let { put("lane", JsonPrimitive(it)) }
        pad?.let { put("pad", JsonPrimitive(it.raw)) }
    }

    companion object {
        fun invite(game: GameId) = PlayFrame(Action.INVITE, game = game)
        /**
         * ACCEPT and QUIT carry only an action, so one shared immutable instance of each is
         * reused.
         */
        val ACCEPT = PlayFrame(Action.ACCEPT)
        val QUIT = PlayFrame(Action.QUIT)
        fun tap(lane: Int? = null, pad: CopycatPad? = null) = PlayFrame(Action.TAP, lane = lane, pad = pad)
    }
}
