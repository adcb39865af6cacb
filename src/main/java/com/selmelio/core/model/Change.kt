/*
 * Represents an update that either sets a new value or clears the current one.
 */
package com.selmelio.core.model

public sealed interface Change<out T> {
    public data class Set<T>(val value: T) : Change<T>
    /**
     * Because T is declared out, this single Nothing-typed object fits as a Change of any type.
     */
    public data object Clear : Change<Nothing>
}
