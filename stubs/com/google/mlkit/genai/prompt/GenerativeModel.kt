/*
 * Stand-in for ML Kit GenAI prompt's GenerativeModel (com.google.mlkit:genai-prompt, not served
 * here), with the two members app/daily/AiCoreDiaryWriter calls.
 */
package com.google.mlkit.genai.prompt

/** A prompt client for the on-device model. */
interface GenerativeModel {
    /** Feature status: 0 unavailable, 1 downloadable, 2 downloading, 3 available. */
    suspend fun checkStatus(): Int

    /** Runs [request] through the model. */
    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse
}
