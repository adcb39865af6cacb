/*
 * Holds the plan list, decoded through PlanListSerializer rather than the default list serializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlansResponse(
    @Serializable(with = PlanListSerializer::class) val plans: List<Plan>,
)
