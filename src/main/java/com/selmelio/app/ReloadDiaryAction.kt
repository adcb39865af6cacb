/*
 * Wraps the diary's reload call as a zero-argument function value.
 */
package com.selmelio.app

import com.selmelio.app.daily.DiaryModel

/** Reloads the diary. */

class ReloadDiaryAction(private val diary: DiaryModel) : () -> Unit {

    override fun invoke() = diary.reload()

}
