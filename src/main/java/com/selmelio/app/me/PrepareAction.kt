/*
 * Enumerates two preparation actions, START and SEEK_TO_END, with no behaviour of their own.
 */
package com.selmelio.app.me

enum class PrepareAction { START, SEEK_TO_END }
