package com.selmelio.core.model

/**
 * Encodes this [PetDesign] to JSON with [selmelioJson]; callers `decodeFromString` into a fresh
 * [PetDesign].
 */
fun PetDesign.toSealedJson(): String = selmelioJson.encodeToString(PetDesign.serializer(), this)
