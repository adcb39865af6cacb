/*
 * Stand-in for the app's backend (REST under /v1 and the WebSocket /v1/live that core/api/Api.kt
 * and LiveConnection.kt talk to), a server that can't be had here. It runs on okhttp's
 * mockwebserver3, listens on loopback only and keeps everything in memory. The start and the tests
 * launch it in-process and point the app at it with the `selmelio.api.url` system property; main()
 * runs it on its own.
 */
package com.selmelio.stubs.server

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/** The stand-in backend; [start] it, hand [url] to the app, [close] it when done. */
class StandInServer(
    /** Where the server tells what a person would otherwise get by mail (sign-in codes) and what it did. */
    log: (String) -> Unit = { println("stand-in server: $it") },
    /** Further endpoint groups, installed after [PART_ONE] and [PART_TWO]. */
    extra: List<RouteModule> = emptyList(),
) : AutoCloseable {
    val world = World(log)
    private val routes = Routes()
    private val server = MockWebServer()

    init {
        world.live = LiveHub(world)
        for (module in PART_ONE + PART_TWO + extra) module.install(routes, world)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    /** Starts on loopback ([port] 0 picks a free one) and returns the base URL, e.g. `http://127.0.0.1:40123`. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getLoopbackAddress(), port)
        return url
    }

    /** The base URL for Api, scheme, host and port only. */
    val url: String get() = server.url("/").toString().removeSuffix("/")

    /** The last sign-in code mailed to [email], or null. */
    fun emailCode(email: String): String? = synchronized(world) { world.emailCodes[email.trim().lowercase()]?.first }

    override fun close() {
        world.live.close()
        server.close()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // mockwebserver keeps every request for takeRequest(); nobody takes them here, so let go.
        while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
        val (handler, params) = routes.match(request.method, request.url.pathSegments)
            ?: return error(HttpError(404, "not_found", "There's nothing at ${request.url.encodedPath}."))
        return try {
            synchronized(world) { handler(Call(request, params, world)) }
        } catch (e: HttpError) {
            error(e)
        } catch (e: RuntimeException) {
            // A body of the wrong shape (a missing or mistyped field) fails while it is read.
            world.log("${request.method} ${request.url.encodedPath} failed: $e")
            error(HttpError(422, "invalid_input", "That request doesn't fit."))
        }
    }

    companion object {
        val PART_ONE: List<RouteModule> = listOf(AuthRoutes, PairRoutes, PetRoutes, GestureRoutes, MediaRoutes, LiveRoutes)

        /** Every other endpoint Api calls: account, letters, vibes and baby, daily things, plans, shop, keepsakes, bonds, doubles. */
        val PART_TWO: List<RouteModule> = listOf(
            AccountRoutes, LetterRoutes, VibeRoutes, DailyRoutes, PlanRoutes, ShopRoutes, KeepsakeRoutes, BondRoutes, DoubleRoutes,
        )

        /** mockwebserver logs each request line (live tickets included) at INFO; held so the level sticks. */
        private val quiet: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }
    }
}

/** Runs the server on its own: `java ... com.selmelio.stubs.server.StandInServerKt [port]`. */
fun main(args: Array<String>) {
    val server = StandInServer()
    val url = server.start(args.firstOrNull()?.toInt() ?: 0)
    println("stand-in server: listening on $url (run the app with -Dselmelio.api.url=$url); Ctrl-C stops it")
    Thread.currentThread().join()
}
