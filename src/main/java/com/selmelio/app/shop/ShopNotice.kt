/*
 * A notice the shop shows in its error banner. Server carries the server's error text, which may
 * be empty when the failure had no message.
 */
package com.selmelio.app.shop

/** Notices raised by ShopStore. */
sealed interface ShopNotice {
    /** A failed server call, with the error text to show. */
    data class Server(val text: String) : ShopNotice
}
