package com.selmelio.core.model

/**
 * Lenient repeats: a value that doesn't parse degrades to NONE instead of failing the whole row.
 */
internal object RepeatsLenient : LenientSerializer<PlanDate.Repeats>(PlanDate.Repeats.serializer(), PlanDate.Repeats.NONE)
