/*
 * Passes the nullable PetTalk serializer to LenientSerializer for decoding.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

object PetTalkOrNull : LenientSerializer<PetTalk?>(PetTalk.serializer().nullable, null)
