/*
 * Exposes the diary's open call as a zero-argument function value.
 */
package com.selmelio.app

import com.selmelio.app.daily.DiaryModel

/** Opens the diary. */

class OpenDiaryAction(private val diary: DiaryModel) : () -> Unit {

    override fun invoke() = diary.open()

}
