/*
 * Carries a user message either as a string resource id or as ready text.
 */
package com.selmelio.app.signin

sealed class Message {
    data class Res(val id: Int) : Message()
    data class Text(val text: String) : Message()
}
