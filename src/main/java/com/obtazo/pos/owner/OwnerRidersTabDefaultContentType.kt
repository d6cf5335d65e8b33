/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.obtazo.pos.owner

object OwnerRidersTabDefaultContentType : (Any?) -> Any?  {
    override fun invoke(it: Any?): Nothing? = null
}
