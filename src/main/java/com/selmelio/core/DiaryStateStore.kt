/*
 * Where DiaryStore keeps its local state between runs, as one piece of text: load gives null when
 * nothing was saved yet, and save replaces whatever was there.
 */
package com.selmelio.core

interface DiaryStateStore {
    fun load(): String?

    fun save(text: String)
}
