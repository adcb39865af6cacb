/*
 * Stand-in for the backend's account endpoints: POST /v1/auth/apple (the Apple sign-in stand-in:
 * any non-blank identity token names one account, like Google's), the identities (GET
 * /v1/account/identities, linking Apple, Google or an email code to the signed-in account,
 * DELETE /v1/account/identities/{provider} while another way in remains), GET /v1/account/export
 * (what the server keeps about the caller, as JSON), DELETE /v1/account (ends its couples and
 * forgets it) and POST /v1/diagnostics (written to the server's log).
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.DiagnosticReport
import com.selmelio.core.model.IdentitiesResponse
import com.selmelio.core.model.Identity
import com.selmelio.core.model.SessionResponse
import com.selmelio.core.model.User
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

object AccountRoutes : RouteModule {
    override fun install(routes: Routes, world: World) {
        routes.post("/v1/auth/apple") { call ->
            val account = world.accountFor("apple:" + call.required("identityToken"), "apple", "")
            json(SessionResponse.serializer(), SessionResponse(world.newSession(account), account.user()))
        }

        routes.get("/v1/account/identities") { call -> identities(call.viewer) }
        routes.post("/v1/account/identities/apple") { call -> link(world, call, "apple", "apple:" + call.required("identityToken")) }
        routes.post("/v1/account/identities/google") { call -> link(world, call, "google", "google:" + call.required("idToken")) }
        routes.post("/v1/account/identities/email/start") { call ->
            call.viewer
            val email = email(call)
            val code = (100000 + world.randomInt(900000)).toString()
            world.emailCodes[email] = code to world.now().plusSeconds(600)
            world.log("link code for $email: $code")
            ok()
        }
        routes.post("/v1/account/identities/email/verify") { call ->
            val email = email(call)
            val (code, until) = world.emailCodes[email] ?: throw Call.invalid("Ask for a new code first.")
            if (until.isBefore(world.now()) || call.required("code").trim() != code) throw Call.invalid("That code doesn't match.")
            world.emailCodes.remove(email)
            link(world, call, "email", "email:$email")
        }
        routes.delete("/v1/account/identities/{provider}") { call ->
            val me = call.viewer
            val provider = call.param("provider")
            if (provider !in me.identities) throw HttpError(404, "not_found", "That sign-in isn't linked.")
            if (me.identities.size == 1) throw Call.invalid("Keep at least one way to sign in.")
            me.identities.remove(provider)
            world.identities.entries.removeIf { it.value == me.id && it.key.startsWith("$provider:") }
            identities(me)
        }

        routes.get("/v1/account/export") { call ->
            val me = call.viewer
            val export = buildJsonObject {
                put("user", selmelioJson.encodeToJsonElement(User.serializer(), me.user()))
                put("createdAt", JsonPrimitive(me.createdAt.epochSecond))
                put("identities", selmelioJson.encodeToJsonElement(ListSerializer(Identity.serializer()), identityList(me)))
                put("couples", selmelioJson.parseToJsonElement(world.couplesOf(me.id).joinToString(",", "[", "]") { "\"${it.id}\"" }))
            }
            bytes(selmelioJson.encodeToString(kotlinx.serialization.json.JsonObject.serializer(), export).toByteArray())
        }

        routes.delete("/v1/account") { call ->
            val me = call.viewer
            world.couplesOf(me.id).forEach(world::end)
            world.sessions.values.removeIf { it == me.id }
            world.identities.values.removeIf { it == me.id }
            world.invites.values.removeIf { it.ownerId == me.id }
            world.accounts.remove(me.id)
            world.log("account ${me.id} deleted")
            ok()
        }

        routes.post("/v1/diagnostics") { call ->
            val report = selmelioJson.decodeFromJsonElement(DiagnosticReport.serializer(), call.json)
            if (report.report.toByteArray().size > DiagnosticReport.MAX_REPORT_BYTES) throw HttpError(413, "too_large", "That report is too big.")
            world.log("diagnostics from ${call.viewer.id} (${report.appVersion} ${report.build}, ${report.osVersion}, ${report.deviceModel}): ${report.report.length} chars")
            ok()
        }
    }

    private fun email(call: Call): String =
        call.required("email").trim().lowercase().takeIf { '@' in it } ?: throw Call.invalid("That doesn't look like an email address.")

    /** Adds [identity] to the caller; 409 when it already opens another account. */
    private fun link(world: World, call: Call, provider: String, identity: String) = call.viewer.let { me ->
        val owner = world.identities[identity]
        if (owner != null && owner != me.id) throw HttpError(409, "already_linked", "That sign-in belongs to another account.")
        world.identities[identity] = me.id
        me.identities.putIfAbsent(provider, world.now())
        identities(me)
    }

    private fun identityList(me: Account) =
        me.identities.mapNotNull { (p, at) -> Identity.Provider.entries.firstOrNull { it.raw == p }?.let { Identity(it, at) } }

    private fun identities(me: Account) = json(IdentitiesResponse.serializer(), IdentitiesResponse(identityList(me)))
}
