/*
 * Wraps the nullable CoupleMoment serializer in LenientSerializer, for optional moments.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

object CoupleMomentOrNull : LenientSerializer<CoupleMoment?>(CoupleMoment.serializer().nullable, null)
