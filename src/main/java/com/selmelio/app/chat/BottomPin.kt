/*
 * Plain fields that change without notifying Compose, so writes never cause recomposition.
 */
package com.selmelio.app.chat

/** Mutable, non-observable state for keeping the list pinned to the bottom. */
internal class BottomPin {
    var follow: Boolean = false
    var newest: String? = null
}
