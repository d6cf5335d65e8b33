package com.obtazo.pos.owner

// Default content type for lazy list items: none.
object DefaultItemContentType : (Any?) -> Nothing? {
        /**
         * Ignores the item and returns null for every input.
         */
        override fun invoke(item: Any?): Nothing? = null
    }
