/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obtazo.pos.owner

object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
