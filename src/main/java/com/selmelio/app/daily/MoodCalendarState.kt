/*
 * Keeps calendar state in a StateFlow and fills it from a suspend loader that takes an optional
 * timestamp cursor. reload replaces the entries with the opening page and then calls fillThrough,
 * which keeps asking for rows older than the last held entry. Entries stay sorted newest first, so
 * the last one is always the next cursor.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.VibeEntry
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Pages mood entries, newest first, into [ui] for the calendar, walking back in history until the
 * selected month is covered.
 */
internal class MoodCalendarState(
    private val page: suspend (Instant?) -> List<VibeEntry>,
    private val zone: () -> ZoneId = { java.time.ZoneId.systemDefault() },
) {
    private val _ui = MutableStateFlow(MoodCalendarUi())
    val ui: StateFlow<MoodCalendarUi> = _ui

    /**
     * Loads the newest page, then pages back until [month] is covered.
     */
    suspend fun reload(month: YearMonth) {
        // Skip while a load is already running.
        if (_ui.value.loading) return
        // Set before the first suspension, so a reload that starts while this one is suspended
        // sees loading and returns.
        _ui.update { it.copy(loading = true) }
        try {
            // The opening page is requested without a cursor.
            val opening = page(null)
            _ui.update {
                it.copy(
                    entries = opening.sortedByDescending { vibe -> vibe.createdAt },
                    // A page shorter than 200 rows is taken as the end of the history.
                    exhausted = opening.size < 200,
                    failed = false,
                )
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the handler below
            // would swallow cancellation. loading is cleared first so later reloads are not blocked.
            _ui.update { it.copy(loading = false) }
            throw e
        } catch (e: Exception) {
            // Only an empty calendar reports the failure; held entries stay shown.
            _ui.update { it.copy(failed = it.entries.isEmpty()) }
        }
        // This runs even when the opening page failed; with no held entry there is no cursor, so
        // it cannot page.
        try {
            fillThrough(month)
        } finally {
            // Cleared in finally so a cancelled fill does not leave later reloads blocked.
            _ui.update { it.copy(loading = false) }
        }
    }

    /**
     * Pages older entries, starting from the oldest held one, until [MoodCalendarModel.covers]
     * reports [month] covered, the oldest entry has no timestamp, or a page fails.
     */
    suspend fun fillThrough(month: YearMonth) {
        var held = _ui.value
        while (!MoodCalendarModel.covers(month, held.entries.lastOrNull()?.createdAt, held.exhausted, zone())) {
            // The cursor always advances from the oldest HELD row, re-served or not.
            val cursor = held.entries.lastOrNull()?.createdAt ?: return
            try {
                val fetched = page(cursor)
                // For example, holding ids a, b, c and fetching c, d adds only d; a full page of
                // held ids adds nothing.
                val knownIds = held.entries.mapTo(HashSet()) { it.id }
                // A page that adds nothing but already-held ids marks the history exhausted, so the
                // same page is not requested again and again.
                val added = fetched.filterNot { it.id in knownIds }
                _ui.update { s ->
                    s.copy(
                        entries = (s.entries + added).sortedByDescending { it.createdAt },
                        exhausted = s.exhausted || fetched.size < 200 || added.isEmpty(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The failure is not recorded and exhausted is unchanged, so a later fillThrough
                // retries from the same cursor.
                return
            }
            // Re-read so covers sees the new oldest entry and exhausted flag.
            held = _ui.value
        }
    }
}
