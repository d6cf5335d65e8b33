/*
 * One choosable business; roles default to an empty list.
 */
package com.obtazo.pos.owner

data class OwnerBusinessChoice(
    val id: String,
    val name: String,
    val roles: List<String> = emptyList(),
)
