package com.obtazo.pos.owner

object DefaultItemKey : (Any?) -> Any? {
    /**
     * Gives null for every item, whatever its type or value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
