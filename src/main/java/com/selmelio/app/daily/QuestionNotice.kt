/*
 * Lists the reasons a question may be missing: all are singletons except Server, which is a class
 * so that it can carry text.
 */
package com.selmelio.app.daily

/** Why the question didn't come. [Server] carries the server's message text. */
sealed interface QuestionNotice {
    data object NoKey : QuestionNotice
    data object PracticeOnly : QuestionNotice
    data object Locked : QuestionNotice
    data object Closed : QuestionNotice
    class Server(val text: String) : QuestionNotice {
        // Leaves the message text out of the string form.
        override fun toString() = "Server"
    }
}
