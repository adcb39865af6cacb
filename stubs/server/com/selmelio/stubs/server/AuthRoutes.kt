/*
 * Stand-in for the backend's sign-in and account endpoints: POST /v1/auth/dev, /v1/auth/email/start
 * and /verify, /v1/auth/google, GET and PUT /v1/me, PUT and DELETE /v1/devices/fcm and POST
 * /v1/tally. Sessions are opaque bearer tokens. No mail goes out: the code a person would get is
 * written to the server's log and read through StandInServer.emailCode.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.MeResponse
import com.selmelio.core.model.SessionResponse
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonNull

object AuthRoutes : RouteModule {
    /** How long a mailed sign-in code works. */
    private const val CODE_SECONDS = 600L

    override fun install(routes: Routes, world: World) {
        routes.post("/v1/auth/dev") { call ->
            val name = call.required("name").trim()
            session(world, world.accountFor("dev:$name", "dev", name))
        }
        routes.post("/v1/auth/email/start") { call ->
            val email = email(call)
            val code = (100000 + world.randomInt(900000)).toString()
            world.emailCodes[email] = code to world.now().plusSeconds(CODE_SECONDS)
            world.log("sign-in code for $email: $code")
            ok()
        }
        routes.post("/v1/auth/email/verify") { call ->
            val email = email(call)
            val (code, until) = world.emailCodes[email] ?: throw Call.invalid("Ask for a new code first.")
            if (until.isBefore(world.now())) throw HttpError(400, "code_expired", "That code has expired. Ask for a new one.")
            if (call.required("code").trim() != code) throw HttpError(400, "invalid_code", "That code doesn't match.")
            world.emailCodes.remove(email)
            session(world, world.accountFor("email:$email", "email", email.substringBefore('@')))
        }
        // The Google sign-in stand-in hands the app a token; any non-blank one names one account.
        routes.post("/v1/auth/google") { call ->
            session(world, world.accountFor("google:" + call.required("idToken"), "google", ""))
        }

        routes.get("/v1/me") { call -> me(world, call) }
        routes.put("/v1/me") { call ->
            val me = call.viewer
            call.string("publicKey")?.let { me.publicKey = it }
            call.string("timeZone")?.let {
                try { ZoneId.of(it) } catch (_: Exception) { throw Call.invalid("Unknown time zone.") }
                me.timeZone = it
            }
            if (call.has("profile")) me.profile = call.string("profile")
            if (call.has("busyUntil")) me.busyUntil = if (call.json["busyUntil"] == JsonNull) null
                else Instant.ofEpochSecond(call.number("busyUntil")?.toLong() ?: throw Call.invalid("busyUntil should be a number."))
            for (couple in world.couplesOf(me.id)) world.changed(couple)
            me(world, call)
        }

        routes.put("/v1/devices/fcm") { call -> call.viewer.fcmTokens += call.required("fcmToken"); ok() }
        routes.delete("/v1/devices/fcm") { call -> call.viewer.fcmTokens -= call.required("fcmToken"); ok() }

        routes.post("/v1/tally") { call ->
            call.viewer
            val key = call.required("metric") to call.required("kind")
            world.tallies[key] = (world.tallies[key] ?: 0) + 1
            ok()
        }
    }

    private fun email(call: Call): String =
        call.required("email").trim().lowercase().takeIf { '@' in it } ?: throw Call.invalid("That doesn't look like an email address.")

    private fun session(world: World, account: Account) =
        json(SessionResponse.serializer(), SessionResponse(world.newSession(account), account.user()))

    /** The viewer, the couple the bond header picks (or the partner couple) and any open invite. */
    private fun me(world: World, call: Call) = json(MeResponse.serializer(), MeResponse(
        user = call.viewer.user(),
        couple = world.coupleFor(call.viewer.id, call.header(Call.BOND_HEADER))?.let { world.render(it, call.viewer.id) },
        invite = world.openInvite(call.viewer.id),
    ))
}
