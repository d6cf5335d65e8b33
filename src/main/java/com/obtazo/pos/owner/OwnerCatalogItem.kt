/*
 * Catalog item record whose two computed flags classify stock; for an available item they never
 * both hold, since low needs stock above zero.
 */
package com.obtazo.pos.owner

data class OwnerCatalogItem(
    val id: String,
    val categoryId: String?,
    val categoryName: String?,
    val name: String,
    val sku: String?,
    val unit: String,
    val priceMinor: Long,
    val taxRateBp: Int,
    val taxInclusive: Boolean = false,
    val trackStock: Boolean,
    val available: Boolean,
    val stockOnHand: Double?,
    val reorderLevel: Double?,
) {
    // Without a reorder level, stock at or below 5 counts as low.
    val isLowStock: Boolean
        get() = trackStock && stockOnHand != null && stockOnHand <= (reorderLevel ?: 5.0) && stockOnHand > 0

    /**
     * An unavailable item is out of stock whatever its stock; otherwise tracked stock at or below
     * zero counts, so stock 0.0 is out but never low.
     */
    val isOutOfStock: Boolean
        get() = !available || (trackStock && stockOnHand != null && stockOnHand <= 0)
}
