/*
 * Hands a nullable Finish serializer and a null default to LenientSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

internal object FinishOrNull : LenientSerializer<Finish?>(Finish.serializer().nullable, null)
