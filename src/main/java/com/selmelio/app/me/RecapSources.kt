/*
 * Bundles injected functions for recap data, so callers can supply the fetching and opening
 * behaviour without this type depending on any particular implementation.
 */
package com.selmelio.app.me

import com.selmelio.core.model.EventPage
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Letter
import com.selmelio.core.model.LettersResponse
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.QuestionPage
import com.selmelio.core.model.Scrapbook
import com.selmelio.core.model.ScrapbookEntry
import java.time.Instant

/**
 * The fetchers are keyed by a String, by an Instant, or take no key; each open function returns a
 * value of the same type it receives.
 */
class RecapSources(
    val events: (String?) -> EventPage,
    val questions: (String?) -> QuestionPage,
    val scrapbook: (Instant?) -> Scrapbook,
    val letters: () -> LettersResponse,
    val openEvent: (GestureEvent) -> GestureEvent?,
    val openQuestion: (QuestionDay) -> QuestionDay,
    val openScrapbook: (List<ScrapbookEntry>) -> List<ScrapbookEntry>,
    val openLetters: (List<Letter>) -> List<Letter>,
    val hasKeys: () -> Boolean,
)
