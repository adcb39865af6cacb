/*
 * A two-value enum that is private, so only this file can refer to it.
 */
package com.selmelio.app.shop

private enum class Tag { Sale, Rare }
