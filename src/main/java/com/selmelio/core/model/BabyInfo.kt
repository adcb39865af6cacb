/*
 * Serializable model whose only field is a baby's name.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class BabyInfo(val name: String)
