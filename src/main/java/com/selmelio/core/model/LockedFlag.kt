/*
 * Boolean serializer built by passing the standard Boolean serializer and false to
 * LenientSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.serializer

object LockedFlag : LenientSerializer<Boolean>(Boolean.serializer(), false)
