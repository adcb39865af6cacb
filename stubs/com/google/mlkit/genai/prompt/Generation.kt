/*
 * Stand-in for ML Kit GenAI prompt's Generation entry point (com.google.mlkit:genai-prompt, not
 * served here). This machine has no on-device model, so the client reports the feature unavailable.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.GenAiException

/** Hands out the prompt client. */
object Generation {
    /** Status a client gives when the device has no model to run. */
    private const val UNAVAILABLE = 0

    /** A client that always reports [UNAVAILABLE] and refuses to generate. */
    fun getClient(): GenerativeModel = object : GenerativeModel {
        override suspend fun checkStatus(): Int = UNAVAILABLE

        override suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse =
            throw GenAiException("no on-device model on this device")
    }
}
