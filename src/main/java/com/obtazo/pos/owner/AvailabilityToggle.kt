/*
 * Turns a catalog item's on/off switch into a full item save: invoked with the new flag, it
 * resends every stored field unchanged and replaces only enabled.
 */
package com.obtazo.pos.owner

internal class AvailabilityToggle(
    private val onSaveCatalogItem: (
        itemId: String?,
        name: String,
        categoryId: String?,
        priceMinor: Long,
        sku: String?,
        trackStock: Boolean,
        enabled: Boolean,
    ) -> Unit,
    private val item: OwnerCatalogItem,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = onSaveCatalogItem(
        item.id,
        item.name,
        item.categoryId,
        item.priceMinor,
        item.sku,
        item.trackStock,
        it,
    )
}
