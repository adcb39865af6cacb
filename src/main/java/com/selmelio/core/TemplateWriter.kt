/*
 * Adapts TemplateDiaryWriter to the DiaryWriter interface, passing the facts straight through and
 * returning its page.
 */
package com.selmelio.core

import com.selmelio.core.model.DiaryPage
import com.selmelio.core.rules.DiaryFacts
import com.selmelio.core.rules.TemplateDiaryWriter

object TemplateWriter : DiaryWriter {
    override fun write(facts: DiaryFacts): DiaryPage = TemplateDiaryWriter.write(facts)
}
