/*
 * Catalog category record; color may be null, active is a flag.
 */
package com.obtazo.pos.owner

data class OwnerCatalogCategory(
    val id: String,
    val name: String,
    val color: String?,
    val active: Boolean,
)
