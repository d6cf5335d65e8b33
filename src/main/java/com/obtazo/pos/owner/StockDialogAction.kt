package com.obtazo.pos.owner

import androidx.compose.runtime.MutableState

internal class StockDialogAction(
    private val item: OwnerCatalogItem,
    private val stockDialogItem: MutableState<OwnerCatalogItem?>,
) : () -> Unit {
    /**
     * Click handler for Stock. It sets the shared stock-dialog state to this item.
     */
    override fun invoke() {
        // Selecting the item opens the stock dialog
        stockDialogItem.value = item
    }
}
