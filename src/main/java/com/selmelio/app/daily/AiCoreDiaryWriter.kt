/*
 * Builds a pet's diary page by putting fixed style instructions before the facts rendered by
 * DiaryPrompt and passing the whole prompt to an injected generate function. The two lambdas are
 * the only link to a model: create wires them to an ML Kit client, or to stubs when no client can
 * be obtained. Callers must handle the exceptions that write throws.
 */
package com.selmelio.app.daily

import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.generateContentRequest
import com.selmelio.core.ModelDiaryWriter
import com.selmelio.core.rules.DiaryFacts
import com.selmelio.core.rules.DiaryPrompt

/**
 * The on-device side, backed by the ML Kit prompt client.
 *
 * A client that cannot be opened at all reports status 0 and answers nothing,
 * so it reads as "not available" rather than an error. The writer only writes
 * when the status is 3 (available); any other status reads as not ready.
 */
class AiCoreDiaryWriter(
    private val status: suspend () -> Int,
    private val generate: suspend (String) -> String?,
) : ModelDiaryWriter {

    override suspend fun write(facts: DiaryFacts): String {
        // Status is checked on every call, so a model that becomes available later is used without
        // rebuilding the writer.
        if (status() != 3) {
            throw IllegalStateException("not ready")
        }
        val prompt = "you are a small pet writing today's page of your diary. " +
            "write in the first person, all lowercase, kind and warm, never blaming anyone. " +
            "never use words like fault, neglect, ignored, forgot, abandoned, lazy, failed, " +
            "should have, never, blame or guilty. at most 280 characters, in english. " +
            "use only the facts you are given. no names, no links, no capital letters. " +
            "let the main trait lead your voice and the side trait add a touch.\n\n" +
            DiaryPrompt.text(facts)
        // A null answer, from the stub or from an empty candidate list, becomes an exception
        // rather than an empty page.
        return generate(prompt) ?: throw IllegalStateException("no answer")
    }

    companion object {
        fun create(): AiCoreDiaryWriter {
            // Any Throwable from getClient, errors included, is caught and treated as having no
            // client.
            val model: GenerativeModel? = try {
                Generation.getClient()
            } catch (e: Throwable) {
                null
            }
            if (model == null) return AiCoreDiaryWriter({ 0 }) { null }
            // Only the first candidate's text is used, and any further candidates are dropped.
            return AiCoreDiaryWriter(
                status = { model.checkStatus() },
                generate = { p ->
                    val response = model.generateContent(generateContentRequest(TextPart(p)) {})
                    response.candidates.firstOrNull()?.text
                },
            )
        }
    }
}
