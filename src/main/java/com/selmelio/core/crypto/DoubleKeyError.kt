/*
 * errors raised by DoubleKey and DoubleStore; each case is a singleton whose message is its fixed
 * short name, so the same instance is thrown every time.
 */
package com.selmelio.core.crypto

/** errors for [DoubleKey]. */
public sealed class DoubleKeyError(private val name: String) : Exception() {
    override val message: String get() = name

    /** sealed output would exceed its length limit. */
    public data object TooLong : DoubleKeyError("tooLong")

    /** the card carries more than two pets. */
    public data object TooManyPets : DoubleKeyError("tooManyPets")

    /** seeded with something other than [DoubleKey.SECRET_LENGTH] bytes. */
    public data object BadSecretLength : DoubleKeyError("badSecretLength")
}
