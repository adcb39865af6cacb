/*
 * Stand-in for the backend's blob store: POST /v1/uploads/voice, /photo and /memo take a sealed
 * envelope as raw bytes within Api's own size caps, GET /v1/media/{key} returns it to either
 * partner of the couple it was uploaded in, and DELETE /v1/media/{key} drops it.
 */
package com.selmelio.stubs.server

import com.selmelio.core.api.Api
import com.selmelio.core.model.UploadResponse

object MediaRoutes : RouteModule {
    private val caps = mapOf("voice" to Api.MAX_VOICE_BYTES, "photo" to Api.MAX_PHOTO_BYTES, "memo" to Api.MAX_MEMO_BYTES)

    /** Envelope version byte plus key id, nonce and tag: the smallest sealed blob. */
    private const val ENVELOPE_MIN = 37

    override fun install(routes: Routes, world: World) {
        routes.post("/v1/uploads/{kind}") { call ->
            val kind = call.param("kind")
            val cap = caps[kind] ?: throw HttpError(404, "not_found", "No such upload.")
            val me = call.viewer.id
            val body = call.bytes
            if (body.size > cap) throw HttpError(413, "too_large", "That\u2019s too big to send.")
            if (body.size < ENVELOPE_MIN || body[0] != 1.toByte()) throw Call.invalid("That isn't a sealed envelope.")
            val couple = world.coupleFor(me, call.header(Call.BOND_HEADER))
            val key = "$kind-" + world.token(18)
            world.media[key] = Media(key, kind, me, couple?.id, body)
            json(UploadResponse.serializer(), UploadResponse(key))
        }

        routes.get("/v1/media/{key}") { call -> bytes(find(world, call).bytes) }

        routes.delete("/v1/media/{key}") { call ->
            world.media.remove(find(world, call).key)
            ok()
        }
    }

    /** The blob, if the viewer uploaded it or shares its couple. */
    private fun find(world: World, call: Call): Media {
        val me = call.viewer.id
        val media = world.media[call.param("key")]
        if (media == null || (media.ownerId != me && world.couples[media.coupleId]?.members?.contains(me) != true)) {
            throw HttpError(404, "not_found", "That file isn't there anymore.")
        }
        return media
    }
}
