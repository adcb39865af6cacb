/*
 * Serializable wrapper holding a scrapbook's entries as a single list.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Scrapbook(val entries: List<ScrapbookEntry>)
