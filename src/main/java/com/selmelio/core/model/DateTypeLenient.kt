/*
 * Wraps the generated DateType serializer in LenientSerializer, passing it OTHER.
 */
package com.selmelio.core.model

object DateTypeLenient : LenientSerializer<PlanDate.DateType>(PlanDate.DateType.serializer(), PlanDate.DateType.OTHER)
