/*
 * Each output has its own call, so a caller can ask for just one.
 */
package com.selmelio.app.me

import com.selmelio.core.zine.ZineDoc

/** Produces the zine files for a document: the folded print layout and the
 *  reading copy. */
interface ZineWriter {
    fun fold(doc: ZineDoc): ByteArray

    fun reading(doc: ZineDoc): ByteArray
}
