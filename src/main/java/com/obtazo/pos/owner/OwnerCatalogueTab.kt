/*
 * Renders the owner's catalogue as item cards under a header row for adding items and categories.
 * It keeps three pieces of local state: a holder for the item being edited, a holder for the item
 * whose stock is being adjusted, and an adding flag. Clicks only set that state. The dialogs after
 * the list read it, collect input and report through onSaveItem, onSaveCategory or onAdjustStock,
 * then clear their own state to close. Nothing is stored locally: the list redraws from
 * state.catalog once the caller updates it.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.Currency

/**
 * Movement kinds offered in the stock dialog, in chip order; the first, "purchase", is also the
 * dialog's starting choice.
 */
private val StockKinds = listOf("purchase", "return", "wastage", "damage", "correction_out")

@Composable
internal fun CatalogueTab(
    state: OwnerUiState,
    onSaveItem: (String?, String, String?, Long, String?, Boolean, Boolean) -> Unit,
    onSaveCategory: (String) -> Unit,
    onAdjustStock: (String, String, Double, Double?, String?) -> Unit,
) {
    // A non-null value in either holder opens the matching dialog drawn after the list; setting it
    // back to null closes it.
    val editItem = rememberHolder<OwnerCatalogItem>()
    val stockDialogItem = rememberHolder<OwnerCatalogItem>()
    var adding by remember { mutableStateOf(false) }
    // Text of the new-category field; it is cleared right after being handed to onSaveCategory.
    var categoryName by remember { mutableStateOf("") }
    val items = state.catalog.items
    val currency = state.storeConfig.currency
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !state.busy, onClick = { adding = true }) { Text("Add item") }
                Input("New category", categoryName, { categoryName = it }, Modifier.weight(1f))
                // Disabled while busy or while the name is blank, so an empty category is never
                // sent.
                OutlinedButton(enabled = !state.busy && categoryName.isNotBlank(), onClick = {
                    onSaveCategory(categoryName)
                    categoryName = ""
                }) { Text("Add category") }
            }
        }
        // Row keys come from each item's id through the `{ it.id }` selector, so a row's
        // remembered state follows its item when the list changes order.
        items(items.size, key = ItemKeyLambda({ it.id }, items), contentType = ItemContentTypeLambda(DefaultItemContentType, items)) { index ->
            val item = items[index]
            Card(Modifier.fillMaxWidth().testTag("catalog-${item.id}"), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(item.name, color = PosInk, fontWeight = FontWeight.Bold)
                            Text(
                                listOfNotNull(item.categoryName, formatPosMoney(currency, item.priceMinor), item.sku?.let { "SKU: $it" })
                                    .joinToString(" · "),
                                color = PosMuted, fontSize = 12.sp,
                            )
                            Text(
                                when {
                                    // The checks run in order, so an item flagged both out and low
                                    // shows "Out". A tracked item with no stock figure shows 0.0
                                    // on hand.
                                    item.isOutOfStock -> "Out"
                                    item.isLowStock -> "Low · ${item.stockOnHand} on hand"
                                    item.trackStock -> "${item.stockOnHand ?: 0.0} on hand"
                                    else -> "Not tracked"
                                },
                                color = when {
                                    item.isOutOfStock -> PosRed
                                    item.isLowStock -> PosAmber
                                    else -> PosGreen
                                },
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Availability changes go through AvailabilityToggle with this item and
                        // onSaveItem; the switch is disabled while a request is busy.
                        Switch(checked = item.available, enabled = !state.busy, onCheckedChange = AvailabilityToggle(onSaveItem, item))
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StockActionButtons(item, onSaveItem, onAdjustStock, state, editItem, stockDialogItem)
                    }
                }
            }
        }
    }
    // Adding and editing share one dialog; with no edit item it opens empty and saves with a null
    // id. Closing clears both the flag and the holder, whichever one opened it.
    if (adding || editItem.value != null) {
        ItemDialog(editItem.value, state, onSaveItem) {
            adding = false
            editItem.value = null
        }
    }
    // Each field is keyed on the item id, so opening the dialog for another item starts fresh. The
    // reorder field starts from the item's current level, or empty.
    stockDialogItem.value?.let { item ->
        var kind by remember(item.id) { mutableStateOf("purchase") }
        var quantity by remember(item.id) { mutableStateOf("") }
        var reorder by remember(item.id) { mutableStateOf(item.reorderLevel?.toString().orEmpty()) }
        var note by remember(item.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { stockDialogItem.value = null },
            title = { Text("Stock: ${item.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Labels swap underscores for spaces, so "correction_out" reads "correction
                    // out".
                    ChoiceRow(StockKinds, kind, { it.replace('_', ' ') }) { kind = it }
                    Input("Quantity", quantity, { quantity = it }, keyboardType = KeyboardType.Decimal)
                    Input("Reorder level", reorder, { reorder = it }, keyboardType = KeyboardType.Decimal)
                    Input("Note", note, { note = it })
                }
            },
            confirmButton = {
                TextButton(enabled = (quantity.toDoubleOrNull() ?: 0.0) > 0, onClick = {
                    onAdjustStock(item.id, kind, quantity.toDouble(), reorder.toDoubleOrNull(), note.ifBlank { null })
                    stockDialogItem.value = null
                }) { Text("Save stock") }
            },
            dismissButton = { TextButton(onClick = { stockDialogItem.value = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun ItemDialog(
    item: OwnerCatalogItem?,
    state: OwnerUiState,
    onSaveItem: (String?, String, String?, Long, String?, Boolean, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Fraction digits of the store currency, e.g. 2 for INR and 0 for JPY. An unknown code makes
    // getInstance throw and falls back to 2, and the coerce covers currencies that report -1.
    val digits = runCatching { Currency.getInstance(state.storeConfig.currency).defaultFractionDigits }.getOrDefault(2).coerceAtLeast(0)
    // Every field is keyed on the item, so switching between items, or to a new item, resets the
    // form.
    var name by remember(item) { mutableStateOf(item?.name.orEmpty()) }
    var categoryId by remember(item) { mutableStateOf(item?.categoryId) }
    // Shows minor units as a decimal: 12345 with 2 digits reads "123.45".
    var price by remember(item) { mutableStateOf(item?.let { BigDecimal.valueOf(it.priceMinor, digits).toPlainString() }.orEmpty()) }
    var sku by remember(item) { mutableStateOf(item?.sku.orEmpty()) }
    var trackStock by remember(item) { mutableStateOf(item?.trackStock ?: false) }
    var available by remember(item) { mutableStateOf(item?.available ?: true) }
    // Parses the typed price back to minor units: "123.45" with 2 digits gives 12345. Extra
    // decimals such as "123.456" make longValueExact throw, as do blank or non-numeric text, so
    // priceMinor is null.
    val priceMinor = runCatching { BigDecimal(price.trim()).movePointRight(digits).longValueExact() }.getOrNull()
    // Save item needs a non-blank name and a parsed price, so the 0 fallback for priceMinor is not
    // used. A blank SKU is sent as null, and the dialog closes right after the call.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (item == null) "Add item" else "Edit ${item.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Input("Item name", name, { name = it })
                val categories = state.catalog.categories
                // Chips are category ids labelled with their names; a categoryId not in the list
                // leaves no chip selected.
                ChoiceRow(categories.map { it.id }, categoryId, { id -> categories.first { it.id == id }.name }) { categoryId = it }
                Input("Price", price, { price = it }, keyboardType = KeyboardType.Decimal)
                Input("SKU", sku, { sku = it })
                CheckRow("Track stock", trackStock) { trackStock = it }
                CheckRow("Available", available) { available = it }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank() && priceMinor != null, onClick = {
                onSaveItem(item?.id, name, categoryId, priceMinor ?: 0, sku.ifBlank { null }, trackStock, available)
                onClose()
            }) { Text("Save item") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
