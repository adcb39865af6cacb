/*
 * Stand-in for ML Kit GenAI prompt's request type and its generateContentRequest builder function
 * (com.google.mlkit:genai-prompt, not served here).
 */
package com.google.mlkit.genai.prompt

/** One text part of a prompt. */
class TextPart(internal val text: String)

/** A prompt to send to [GenerativeModel.generateContent]. */
class GenerateContentRequest internal constructor(internal val text: TextPart) {
    /** Extra settings for a request; the project sets none. */
    class Builder internal constructor(private val text: TextPart) {
        internal fun build(): GenerateContentRequest = GenerateContentRequest(text)
    }
}

/** Builds a request for [text], letting [init] adjust the builder first. */
fun generateContentRequest(
    text: TextPart,
    init: GenerateContentRequest.Builder.() -> Unit,
): GenerateContentRequest = GenerateContentRequest.Builder(text).apply(init).build()
