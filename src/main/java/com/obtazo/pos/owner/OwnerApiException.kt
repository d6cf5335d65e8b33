/*
 * Exception that carries a status number and an optional code alongside its message.
 */
package com.obtazo.pos.owner

class OwnerApiException(
    val statusCode: Int,
    override val message: String,
    val code: String?,
) : Exception(message)
