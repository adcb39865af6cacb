/*
 * Defines a single-method callback for stopping something already started.
 */
package com.selmelio.app.visit

fun interface Cancellable {
    fun cancel()
}
