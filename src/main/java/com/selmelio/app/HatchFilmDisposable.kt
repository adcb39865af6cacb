/*
 * Cleanup result for a Compose DisposableEffect; on disposal it cancels the film job, then deletes
 * it.
 */
package com.selmelio.app

import androidx.compose.runtime.DisposableEffectResult
import com.selmelio.app.pet.HatchFilmJob

internal class HatchFilmDisposable(private val filmJob: HatchFilmJob) : DisposableEffectResult {
    override fun dispose() {
        filmJob.run {
            cancel()
            delete()
        }
    }
}
