/*
 * Stand-in for ML Kit GenAI's GenAiException (com.google.mlkit:genai-common, not served here).
 * The project only catches it and passes it on.
 */
package com.google.mlkit.genai.common

/** A failure reported by an on-device generative feature. */
class GenAiException(message: String) : Exception(message)
