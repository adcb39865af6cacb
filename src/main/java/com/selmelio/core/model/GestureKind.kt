/*
 * Lists the gesture kinds a user can send. Each entry carries the same string twice, as its raw
 * value and as its serialized name, so that kotlinx.serialization and fromRaw accept the same
 * strings.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of gesture a user can send. The [raw] string is also the serialized name.
 */
@Serializable
enum class GestureKind(val raw: String) {
    /**
     * Each SerialName must match its raw argument, or JSON decoding and fromRaw will accept
     * different strings.
     */
    @SerialName("poke") POKE("poke"),
    @SerialName("smooch") SMOOCH("smooch"),
    @SerialName("flowers") FLOWERS("flowers"),
    @SerialName("pat") PAT("pat"),
    @SerialName("squeeze") SQUEEZE("squeeze"),
    @SerialName("morning") MORNING("morning"),
    @SerialName("note") NOTE("note"),
    @SerialName("balloon") BALLOON("balloon"),
    @SerialName("wave") WAVE("wave"),
    @SerialName("night") NIGHT("night"),
    @SerialName("highfive") HIGHFIVE("highfive");

    /**
     * fromRaw compares case-sensitively, so "Poke" returns null.
     */
    companion object {
        /** Decode a GestureKind by its raw string, or null if unknown. */
        fun fromRaw(raw: String): GestureKind? = entries.firstOrNull { it.raw == raw }
    }
}
