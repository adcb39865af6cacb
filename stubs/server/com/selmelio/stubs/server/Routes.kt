/*
 * Stand-in for the backend's HTTP routing and error envelope. A route is a method plus a path
 * pattern under /v1 whose `{name}` segments become parameters; each group of endpoints lives in its
 * own RouteModule file and is installed by StandInServer. Errors leave as `{"error", "code"}`,
 * the body ApiError reads.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

/** A refusal, sent as [status] with `{"error": message, "code": code}`. */
class HttpError(val status: Int, val code: String, override val message: String) : Exception(message)

/** A group of endpoints; part 2 adds more of these. */
fun interface RouteModule {
    fun install(routes: Routes, world: World)
}

/** One request as a handler sees it. */
class Call(val request: RecordedRequest, private val params: Map<String, String>, val world: World) {
    val bytes: ByteArray get() = request.body?.toByteArray() ?: ByteArray(0)

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = request.url.queryParameter(name)

    fun header(name: String): String? = request.headers[name]

    /** The JSON body; an empty body reads as `{}`. */
    val json: JsonObject by lazy {
        val text = bytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else try { selmelioJson.parseToJsonElement(text).jsonObject } catch (_: Exception) { throw invalid("That request isn't JSON.") }
    }

    /** Whether the body names [key], even as null. */
    fun has(key: String): Boolean = key in json

    fun string(key: String): String? = when (val v = json[key]) {
        null, JsonNull -> null
        is JsonPrimitive -> if (v.isString) v.content else throw invalid("$key should be text.")
        else -> throw invalid("$key should be text.")
    }

    fun required(key: String): String = string(key)?.takeIf { it.isNotBlank() } ?: throw invalid("$key is missing.")

    fun number(key: String): Double? = (json[key] as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull?.toDoubleOrNull()

    fun boolean(key: String): Boolean? = (json[key] as? JsonPrimitive)?.takeIf { !it.isString }?.contentOrNull?.toBooleanStrictOrNull()

    /** The signed-in account; 401 without a known session. */
    val viewer: Account by lazy {
        val session = header("Authorization")?.removePrefix("Bearer ")?.trim()
        val id = session?.let(world.sessions::get) ?: throw HttpError(401, "unauthorized", "Please sign in again.")
        world.accounts.getValue(id).also { it.lastSeenAt = world.now() }
    }

    /** The couple this call is about: the bond header's, else the partner couple. 409 when unpaired. */
    val couple: Couple by lazy {
        world.coupleFor(viewer.id, header(BOND_HEADER)) ?: throw HttpError(409, "not_paired", "You're not paired yet.")
    }

    companion object {
        const val BOND_HEADER = "X-Selmelio-Bond"
        fun invalid(message: String) = HttpError(422, "invalid_input", message)
    }
}

/** The route table: method + pattern -> handler. */
class Routes {
    private class Route(val method: String, val pattern: List<String>, val handler: (Call) -> MockResponse)

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, handler: (Call) -> MockResponse) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun get(pattern: String, handler: (Call) -> MockResponse) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> MockResponse) = add("POST", pattern, handler)
    fun put(pattern: String, handler: (Call) -> MockResponse) = add("PUT", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> MockResponse) = add("DELETE", pattern, handler)

    /** The handler for [method] on the decoded [segments], with its path parameters. */
    fun match(method: String, segments: List<String>): Pair<(Call) -> MockResponse, Map<String, String>>? {
        for (route in routes) {
            if (route.method != method || route.pattern.size != segments.size) continue
            val params = HashMap<String, String>()
            val fits = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
            }
            if (fits) return route.handler to params
        }
        return null
    }
}

/** A 200 with [value] encoded by the app's own serializer. */
fun <T> json(serializer: KSerializer<T>, value: T): MockResponse = json(selmelioJson.encodeToJsonElement(serializer, value))

fun json(element: JsonElement, status: Int = 200): MockResponse = MockResponse.Builder()
    .code(status)
    .setHeader("Content-Type", "application/json")
    .body(selmelioJson.encodeToString(JsonElement.serializer(), element))
    .build()

/** A 200 for endpoints whose reply the app ignores. */
fun ok(): MockResponse = json(JsonObject(emptyMap()))

fun bytes(body: ByteArray): MockResponse = MockResponse.Builder()
    .code(200)
    .setHeader("Content-Type", "application/octet-stream")
    .body(okio.Buffer().write(body))
    .build()

fun error(e: HttpError): MockResponse = json(buildJsonObject {
    put("error", JsonPrimitive(e.message))
    put("code", JsonPrimitive(e.code))
}, e.status)
