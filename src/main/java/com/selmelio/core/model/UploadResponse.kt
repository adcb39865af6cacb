/*
 * Serializable wrapper holding a single string key, decoded by kotlinx.serialization.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(val key: String)
