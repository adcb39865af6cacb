/*
 * Wraps Letter's generated serializer in LossyListSerializer for lists of letters.
 */
package com.selmelio.core.model

object LetterListSerializer : LossyListSerializer<Letter>(Letter.serializer())
