package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

/**
 * A [VibeState] slot that falls back to null if malformed, so a bad `me`/`partner` doesn't
 * poison the rest of the vibes. Slots are optional, so the fallback is null.
 */
internal object VibeStateOrNull : LenientSerializer<VibeState?>(VibeState.serializer().nullable, null)
