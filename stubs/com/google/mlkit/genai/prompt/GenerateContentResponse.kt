/*
 * Stand-in for ML Kit GenAI prompt's response types (com.google.mlkit:genai-prompt, not served
 * here), with the members app/daily/AiCoreDiaryWriter reads.
 */
package com.google.mlkit.genai.prompt

/** What the model answered: one or more candidate texts, best first. */
class GenerateContentResponse(val candidates: List<Candidate>)

/** One answer of the model. */
class Candidate(val text: String)
