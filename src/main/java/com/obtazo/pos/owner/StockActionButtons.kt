/*
 * Lays out the per-item stock controls inside a flow row: quick +10 and +1 purchases, a -1 wastage
 * button shown only for tracked items with stock on hand, and buttons that hand the item to the
 * edit and stock dialog states. Each click handler is a small action object built from the item
 * and the callbacks, and every button is disabled while the owner state is busy.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FlowRowScope.StockActionButtons(
    item: OwnerCatalogItem,
    onSaveCatalogItem: (
        itemId: String?,
        name: String,
        categoryId: String?,
        priceMinor: Long,
        sku: String?,
        trackStock: Boolean,
        enabled: Boolean,
    ) -> Unit,
    onAdjustStock: (
        itemId: String,
        reason: String,
        quantityDelta: Double,
        lowStockThreshold: Double?,
        note: String,
    ) -> Unit,
    state: OwnerUiState,
    editItem: MutableState<OwnerCatalogItem?>,
    stockDialogItem: MutableState<OwnerCatalogItem?>,
) {
    // Each handler is remembered against the inputs it captures, so recompositions reuse the same
    // action object until the item or a callback changes.
    OutlinedButton(
        onClick = remember(item, onSaveCatalogItem, onAdjustStock) {
            QuickRestockTen(item, onSaveCatalogItem, onAdjustStock)
        },
        enabled = !state.busy,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) { Text("+10", fontSize = 11.sp) }
    
    OutlinedButton(
        onClick = remember(item, onSaveCatalogItem, onAdjustStock) {
            QuickRestockOne(item, onSaveCatalogItem, onAdjustStock)
        },
        enabled = !state.busy,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) { Text("+1", fontSize = 11.sp) }
    
    // A null stock count is read as 0.0, so the -1 button stays hidden for it; a tracked item with
    // 0.5 on hand still shows it.
    if (item.trackStock && (item.stockOnHand ?: 0.0) > 0.0) {
        OutlinedButton(
            onClick = remember(onAdjustStock, item) {
                WastageOne(onAdjustStock, item)
            },
            enabled = !state.busy,
            shape = RoundedCornerShape(10.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        ) { Text("-1", fontSize = 11.sp) }
    }
    
    OutlinedButton(
        onClick = remember(item) { EditItemAction(item, editItem) },
        enabled = !state.busy,
        shape = RoundedCornerShape(10.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
    ) { Text("Edit", fontSize = 11.sp) }
    
    // The only filled button, tinted PosBlue; it stores the item in stockDialogItem the way Edit
    // stores it in editItem.
    Button(
        onClick = remember(item) { StockDialogAction(item, stockDialogItem) },
        enabled = !state.busy,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PosBlue),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) { Text("Stock", fontSize = 11.sp) }
}
