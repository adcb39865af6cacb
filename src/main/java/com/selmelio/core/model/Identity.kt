/*
 * Models a linked sign-in identity: which provider it came from and when it was created, with the
 * creation time sent as epoch seconds.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    val provider: Provider,
    @Serializable(with = EpochSecondsSerializer::class)
    val createdAt: Instant,
) {
    /**
     * Each serial name equals its raw value, so JSON carries the same strings that raw exposes.
     */
    @Serializable
    enum class Provider(val raw: String) {
        @SerialName("apple") APPLE("apple"),
        @SerialName("google") GOOGLE("google"),
        @SerialName("email") EMAIL("email"),
        @SerialName("dev") DEV("dev"),
    }
}
