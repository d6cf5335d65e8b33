/*
 * Records a one-unit purchase for a catalog item, first turning stock tracking on when it is off.
 */
package com.obtazo.pos.owner

internal class QuickRestockOne(
    private val item: OwnerCatalogItem,
    private val onSaveCatalogItem: (
        itemId: String?,
        name: String,
        categoryId: String?,
        priceMinor: Long,
        sku: String?,
        trackStock: Boolean,
        enabled: Boolean,
    ) -> Unit,
    private val onAdjustStock: (
        itemId: String,
        reason: String,
        quantityDelta: Double,
        lowStockThreshold: Double?,
        note: String,
    ) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!item.trackStock) {
            // Saves the item with tracking on and its current availability unchanged, before the
            // adjustment below is sent.
            onSaveCatalogItem(item.id, item.name, item.categoryId, item.priceMinor, item.sku, true, item.available)
        }
        // The reorder level goes along as the low-stock threshold.
        onAdjustStock(
            item.id,
            "purchase",
            1.0,
            item.reorderLevel,
            "+1",
        )
    }
}
