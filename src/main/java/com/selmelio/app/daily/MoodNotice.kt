/*
 * Sealed, so a when over a notice must handle both NoKey and Server.
 */
package com.selmelio.app.daily

sealed interface MoodNotice {
    data object NoKey : MoodNotice

    // toString leaves out the server text so it does not end up in logs.
    class Server(val text: String) : MoodNotice {
        override fun toString(): String = "Server"
    }
}
