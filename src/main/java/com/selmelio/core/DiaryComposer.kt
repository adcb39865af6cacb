/*
 * Picks the diary page DiaryStore seals for one day. A plain writer's page is used as it is. A
 * model's text is used only when it passes DiaryPageCheck; when the model fails or writes
 * something that does not pass, the template page is used instead.
 */
package com.selmelio.core

import com.selmelio.core.model.DiaryPage
import com.selmelio.core.rules.DiaryFacts
import com.selmelio.core.rules.DiaryPageCheck
import kotlin.coroutines.cancellation.CancellationException

object DiaryComposer {
    /** The page [writer] writes for [facts]. */
    fun page(writer: DiaryWriter, facts: DiaryFacts): DiaryPage = writer.write(facts)

    /**
     * The page [model] writes for [facts] when its text passes [DiaryPageCheck]; otherwise
     * [fallback]'s page.
     */
    suspend fun page(model: ModelDiaryWriter, facts: DiaryFacts, fallback: DiaryWriter = TemplateWriter): DiaryPage {
        val text =
            try {
                model.write(facts)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A model that is not ready or gives no answer leaves the page to the template.
                null
            }
        if (text != null && DiaryPageCheck.passes(text)) {
            return DiaryPage(day = facts.day, text = text.trim(), writer = DiaryPage.Writer.MODEL)
        }
        return page(fallback, facts)
    }
}
