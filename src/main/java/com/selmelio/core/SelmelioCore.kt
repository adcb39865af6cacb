/*
 * Holds one shared constant, CATALOG, set to five.
 */
package com.selmelio.core

object SelmelioCore {
    const val CATALOG = 5
}
