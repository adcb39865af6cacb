/*
 * Holds the bare treat id list; isKnown is an exact, case-sensitive match.
 */
package com.selmelio.core.model

object Treats {
    val ids = listOf("pizza", "milk", "bath", "blanket", "cake", "cocoa")

    fun isKnown(id: String): Boolean = id in ids
}
