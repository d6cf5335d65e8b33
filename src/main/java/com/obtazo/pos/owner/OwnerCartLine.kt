/*
 * One cart entry: a catalog item, quantity, and note defaulting empty.
 */
package com.obtazo.pos.owner

data class OwnerCartLine(
    val item: OwnerCatalogItem,
    val quantity: Int,
    val note: String = "",
)
