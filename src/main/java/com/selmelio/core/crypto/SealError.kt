/*
 * Sealed exception hierarchy of four singleton failures, so a when over SealError can cover every
 * case.
 */
package com.selmelio.core.crypto

/** Failures of a seal; [message] is the error's short name. */
sealed class SealError(private val name: String) : Exception() {
    data object UnknownKey : SealError("unknownKey")
    data object WeakPartnerKey : SealError("weakPartnerKey")
    data object WrongKeyOrTampered : SealError("wrongKeyOrTampered")
    data object Malformed : SealError("malformed")
    /**
     * The constructor passes no message to Exception, so this override alone supplies the text.
     */
    override val message: String get() = name
}
