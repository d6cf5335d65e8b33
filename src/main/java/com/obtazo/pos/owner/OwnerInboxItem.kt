/*
 * Holds one inbox notification; body, link and readAt may be null.
 */
package com.obtazo.pos.owner

data class OwnerInboxItem(
    val id: String,
    val event: String,
    val title: String,
    val body: String?,
    val link: String?,
    val createdAt: String,
    val readAt: String?
)
