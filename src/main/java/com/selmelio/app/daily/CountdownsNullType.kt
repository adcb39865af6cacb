/*
 * A content-type function that always answers null, whatever the item.
 */
package com.selmelio.app.daily

internal object CountdownsNullType : (Any?) -> Any?{
    override fun invoke(item: Any?): Any? = null
}
