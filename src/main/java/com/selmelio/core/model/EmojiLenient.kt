/*
 * Hands String.serializer() and a calendar emoji to LenientSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.serializer

internal object EmojiLenient : LenientSerializer<String>(String.serializer(), "📅")
