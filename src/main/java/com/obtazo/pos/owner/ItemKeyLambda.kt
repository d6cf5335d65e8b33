/*
 * Maps a list index to its item's key through the given key function.
 */
package com.obtazo.pos.owner

class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
