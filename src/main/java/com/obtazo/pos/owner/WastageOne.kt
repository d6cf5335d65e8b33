/*
 * Logs one unit of wastage for a catalog item, passing a delta of 1.0 under reason wastage and the
 * item's reorder level as threshold.
 */
package com.obtazo.pos.owner

internal class WastageOne(
    private val onAdjustStock: (
        itemId: String,
        reason: String,
        quantityDelta: Double,
        lowStockThreshold: Double?,
        note: String,
    ) -> Unit,
    private val item: OwnerCatalogItem,
) : () -> Unit {
    override fun invoke() = onAdjustStock(
        item.id,
        "wastage",
        1.0,
        item.reorderLevel,
        "-1",
    )
}
