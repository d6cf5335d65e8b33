/*
 * Turns an item-based key lambda into an index lookup over a fixed item list.
 */
package com.obtazo.pos.owner

class OwnerRidersTabKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
