/*
 * Turns an item-based content-type lambda into an index lookup over a fixed item list.
 */
package com.obtazo.pos.owner

class OwnerRidersTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
