/*
 * Wraps the nullable LetterContent serializer in LenientSerializer, with null as the second
 * argument.
 */
package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

object LetterContentOrNull : LenientSerializer<LetterContent?>(LetterContent.serializer().nullable, null)
