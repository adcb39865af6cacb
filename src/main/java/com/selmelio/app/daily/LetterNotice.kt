/*
 * Kinds of notice shown about letters; only Server carries text, which its toString leaves out.
 */
package com.selmelio.app.daily

sealed interface LetterNotice {
    data object TooMany : LetterNotice
    data object AlreadyOpened : LetterNotice
    data object Offline : LetterNotice
    class Server(val text: String) : LetterNotice {
        override fun toString(): String = "Server"
    }
    data object PracticeOnly : LetterNotice
}
