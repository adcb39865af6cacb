/*
 * A key function that ignores its item and always returns null.
 */
package com.selmelio.app.daily

internal object CountdownsNullKey : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? = null
}
