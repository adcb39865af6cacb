/*
 * Suspends the caller until the season loader flow completes.
 */
package com.selmelio.app.home

/** Runs [HomeViewModel.seasonLoader] to completion; the emitted values are ignored here. */
internal suspend fun HomeViewModel.collectSeasons() {
    seasonLoader.collect { }
}
