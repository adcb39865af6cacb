package com.selmelio.core.model

/**
 * [Vibes] survives a malformed slot by dropping it ([VibeStateOrNull] yields null); a malformed
 * document as a whole reads as empty vibes.
 */
internal object VibesLenient : LenientSerializer<Vibes>(Vibes.serializer(), Vibes())
