/*
 * Holds what the key takeover screen shows, from the step and code to a message and an
 * announcement string resource.
 */
package com.selmelio.app.signin

data class KeyTakeoverState(
    val step: KeyStep = KeyStep.Choose,
    val code: String? = null,
    val scannerDown: Boolean = false,
    val busy: Boolean = false,
    val message: Message? = null,
    val announce: Int? = null,
) {
    /** Leaves the code and the other fields out of the text form. */
    override fun toString(): String = "KeyTakeoverState"
}
