/*
 * Packages the diary's close call as a function value that callers invoke.
 */
package com.selmelio.app

import com.selmelio.app.daily.DiaryModel

/** Closes the diary. */

class CloseDiaryAction(private val diary: DiaryModel) : () -> Unit {

    override fun invoke() = diary.close()

}
