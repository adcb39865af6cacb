/*
 * Holds at most one film job for a page and exposes it through the job flow. The first watch
 * builds the job and renders it in the scope. A leave discards it and resets the flow to null.
 */
package com.selmelio.app.me

import com.selmelio.app.pet.HatchFilmJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One scrapbook page's film: the job is created on the first [watch] and discarded on [leave].
 */
class ScrapbookPageFilm(
    private val newJob: (FilmInputs) -> HatchFilmJob,
    private val scope: CoroutineScope,
) {
    private val _job = MutableStateFlow<HatchFilmJob?>(null)
    val job: StateFlow<HatchFilmJob?> = _job

    fun watch(inputs: FilmInputs) {
        // Inputs only matter on the first watch after a leave; later calls reuse the same job.
        val job = _job.value ?: newJob(inputs).also { _job.value = it }
        job.render(scope)
    }

    fun leave() {
        _job.value?.discard()
        _job.value = null
    }

    /** Reports a playback failure to the current job, if there is one. */
    fun playbackFailed() {
        _job.value?.playbackFailed()
    }
}
