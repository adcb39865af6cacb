/*
 * Lists the status values a partner can have, serialized as lowercase names.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PartnerStatus {
    @SerialName("awake") AWAKE,
    @SerialName("asleep") ASLEEP,
    @SerialName("busy") BUSY,
}
