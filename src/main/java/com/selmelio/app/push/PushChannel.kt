/*
 * Enumerates the app's notification channels, each paired with a fixed string id.
 */
package com.selmelio.app.push

/**
 * Our notification channels, each with its channel id.
 */
enum class PushChannel(val id: String) {
    LOVE("love"),
    NUDGES("nudges"),
    US("us"),
}
