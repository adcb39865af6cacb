package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

/** A nullable [Spot] that is decoded leniently. */
public object SpotOrNull : LenientSerializer<Spot?>(Spot.serializer().nullable, null)
