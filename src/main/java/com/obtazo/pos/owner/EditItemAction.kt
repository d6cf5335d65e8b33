package com.obtazo.pos.owner

import androidx.compose.runtime.MutableState

internal class EditItemAction(
    private val item: OwnerCatalogItem,
    private val editItem: MutableState<OwnerCatalogItem?>,
) : () -> Unit {
    /**
     * Click handler for Edit. It sets the shared edit-dialog state to this item.
     */
    override fun invoke() {
        // Selecting the item opens the edit dialog
        editItem.value = item
    }
}
