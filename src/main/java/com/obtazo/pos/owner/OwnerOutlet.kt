/*
 * Immutable outlet record in which only id and name are non-null.
 */
package com.obtazo.pos.owner

data class OwnerOutlet(
    val id: String,
    val name: String,
    val code: String?,
    val phone: String?,
    val city: String?,
)
