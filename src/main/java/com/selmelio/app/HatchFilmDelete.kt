/*
 * Turns the film job's delete into a no-argument function object that is bound to that job
 * instance.
 */
package com.selmelio.app

import com.selmelio.app.pet.HatchFilmJob

private class HatchFilmDelete(job: HatchFilmJob) : () -> Unit by job::delete
