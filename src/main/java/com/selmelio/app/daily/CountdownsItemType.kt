/*
 * Gives the content type, possibly null, of the item at a list index.
 */
package com.selmelio.app.daily

internal class CountdownsItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
