package com.selmelio.app.me

import com.selmelio.app.pet.HatchFilmJob
import com.selmelio.core.art.EggWrap

/**
 * Dependencies the app feeds into the scrapbook screen so it can play films for its pages.
 *
 * @param newJob Builds one [HatchFilmJob] per watched page.
 */
class ScrapbookFilmDeps(
    val receivedWrap: EggWrap,
    val inviteWrap: EggWrap,
    val onShared: () -> Unit,
    val newJob: (FilmInputs) -> HatchFilmJob,
    val startOnOpen: Boolean = false,
)
