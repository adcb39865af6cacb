/*
 * Implements DiaryStateStore without any storage, so a load after any save still returns null.
 */
package com.selmelio.app.signin

import com.selmelio.core.DiaryStateStore

/** No-op store: nothing is loaded and saved text is dropped. */
class SignInViewModelDiaryStore : DiaryStateStore {
    override fun load(): String? = null

    override fun save(text: String) = Unit
}
