/*
 * Suspending contract that turns diary facts into written text.
 */
package com.selmelio.core

import com.selmelio.core.rules.DiaryFacts

interface ModelDiaryWriter {
    suspend fun write(facts: DiaryFacts): String
}
