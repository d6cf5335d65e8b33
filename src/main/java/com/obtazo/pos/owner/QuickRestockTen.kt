/*
 * Records a ten-unit purchase for a catalog item, with the same steps as the one-unit restock but
 * a larger delta and note.
 */
package com.obtazo.pos.owner

internal class QuickRestockTen(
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
            // Tracking is switched on first, keeping availability as item.available; an already
            // tracked item skips this save and only gets the adjustment.
            onSaveCatalogItem(item.id, item.name, item.categoryId, item.priceMinor, item.sku, true, item.available)
        }
        onAdjustStock(
            item.id,
            "purchase",
            10.0,
            item.reorderLevel,
            "Quick restock +10",
        )
    }
}
