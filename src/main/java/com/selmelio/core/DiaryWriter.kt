/*
 * Plain contract that turns diary facts into a page without suspending; TemplateWriter is the
 * template-based one.
 */
package com.selmelio.core

import com.selmelio.core.model.DiaryPage
import com.selmelio.core.rules.DiaryFacts

interface DiaryWriter {
    fun write(facts: DiaryFacts): DiaryPage
}
