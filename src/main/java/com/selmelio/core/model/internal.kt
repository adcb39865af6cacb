/*
 * Declares an empty singleton whose name needs backticks because internal is a Kotlin modifier
 * keyword.
 */
package com.selmelio.core.model

object `internal`
