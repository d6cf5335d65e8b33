/*
 * Builds the register screen, where the owner fills a cart from the catalogue and starts an order.
 * It also holds the shared ChoiceRow and CheckRow controls and the tables screen. The cart, mode
 * and table belong to the caller: RegisterTab reads state.cart, registerMode and registerTable,
 * and changes them through onCartChange and the holders. Customer fields and the kitchen, settle
 * and print choices are kept locally across configuration changes. Starting an order hands
 * everything to onStartOrder, and a success dialog then shows while state.lastCreatedOrder is set.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RegisterTab(
    state: OwnerUiState,
    registerMode: MutableState<String?>,
    registerTable: MutableState<String?>,
    onCartChange: (List<OwnerCartLine>) -> Unit,
    onStartOrder: (String, String?, String?, String?, String?, String?, List<OwnerCartLine>, Boolean, String?, Boolean) -> Unit,
    onClearStartOrderSuccess: () -> Unit,
) {
    val config = state.storeConfig
    val currency = config.currency
    // A stored mode the store no longer offers falls back to the default. With registerMode
    // "delivery" and orderModes ["dine_in", "takeaway"], defaultOrderMode is used.
    val mode = registerMode.value?.takeIf { it in config.orderModes } ?: config.defaultOrderMode
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var address by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    // Keyed on config.useKitchen, so the box resets to the store's setting whenever that setting
    // changes.
    var sendToKitchen by rememberSaveable(config.useKitchen) { mutableStateOf(config.useKitchen) }
    // Null stands for settle later.
    var settle by rememberSaveable { mutableStateOf<String?>(null) }
    var print by rememberSaveable { mutableStateOf(false) }
    // Sets one item's quantity and sends the whole new cart. With [A×2], qty 3 for A gives [A×3]
    // in place; qty 1 for B then appends to [A×3, B×1]; qty 0 for A leaves [B×1].
    val updateQty = { item: OwnerCatalogItem, qty: Int ->
        val others = state.cart.filter { it.item.id != item.id }
        val existing = state.cart.indexOfFirst { it.item.id == item.id }
        onCartChange(
            when {
                // Zero or a negative quantity removes the line; for an item not in the cart the
                // cart is sent unchanged.
                qty <= 0 -> others
                existing >= 0 -> state.cart.toMutableList().also { it[existing] = it[existing].copy(quantity = qty) }
                else -> state.cart + OwnerCartLine(item, qty)
            },
        )
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each card gets the item's current cart quantity, or 0 when it is not in the cart.
        items(state.catalog.items, key = { it.id }) { item ->
            Card(Modifier.testTag("item-${item.id}"), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                OwnerNativePosRegisterTabCardContent(
                    qty = state.cart.firstOrNull { it.item.id == item.id }?.quantity ?: 0,
                    item = item,
                    updateQty = updateQty,
                    currency = currency,
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count sums quantities and the total sums price × quantity in minor units.
                // Two items at 12000 and one at 5000 give 3 items and 29000.
                val count = state.cart.sumOf { it.quantity }
                val total = state.cart.sumOf { it.item.priceMinor * it.quantity }
                Text("Cart: $count items · ${formatPosMoney(currency, total)}", color = OwnerInk, fontWeight = FontWeight.Black)
                ChoiceRow(config.orderModes, mode, { it.replace('_', ' ') }) { registerMode.value = it }
                // Table chips appear only for dine_in. A chosen table stays in registerTable when
                // the mode changes but is sent only for dine_in.
                if (mode == "dine_in") {
                    ChoiceRow(state.tables.map { it.id }, registerTable.value, { id -> "Table " + state.tables.first { it.id == id }.name }) {
                        registerTable.value = it
                    }
                }
                Input("Customer name", name, { name = it })
                Input("Customer phone", phone, { phone = it })
                if (mode == "delivery") Input("Delivery address", address, { address = it })
                Input("Order note", note, { note = it })
                CheckRow("Send to kitchen", sendToKitchen) { sendToKitchen = it }
                // The "later" chip stands for a null settle method. Other methods are labelled in
                // upper case, so "upi" reads "Settle UPI".
                ChoiceRow(listOf("later") + config.paymentMethods, settle ?: "later", { if (it == "later") "Settle later" else "Settle ${it.uppercase()}" }) {
                    settle = it.takeUnless { m -> m == "later" }
                }
                CheckRow("Print receipt", print) { print = it }
                // Blank text fields are sent as null, and the address only for delivery. The
                // fields are not cleared here after starting.
                Button(enabled = !state.busy, onClick = {
                    onStartOrder(
                        mode, registerTable.value.takeIf { mode == "dine_in" }, name.ifBlank { null }, phone.ifBlank { null },
                        address.ifBlank { null }.takeIf { mode == "delivery" }, note.ifBlank { null }, state.cart,
                        sendToKitchen, settle, print,
                    )
                }) { Text("Start order") }
            }
        }
    }
    // Shown while lastCreatedOrder is set. Both dismissing and Done call onClearStartOrderSuccess,
    // which has to clear it for the dialog to close.
    state.lastCreatedOrder?.let { order ->
        AlertDialog(
            onDismissRequest = onClearStartOrderSuccess,
            title = { Text("Order #${order.orderNo} started") },
            text = { Text("${order.mode.replace('_', ' ')} · ${formatPosMoney(order.currency, order.totalMinor)} · ${order.status}") },
            confirmButton = { TextButton(onClick = onClearStartOrderSuccess) { Text("Done") } },
        )
    }
}

/**
 * Single-choice chips: only the chip equal to selected is highlighted, and a null or unknown
 * selected highlights none. Tapping a chip always reports it, even when it is already selected.
 */
@Composable
internal fun ChoiceRow(options: List<String>, selected: String?, label: (String) -> String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}

/**
 * Only the checkbox toggles; the label text is not clickable.
 */
@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, color = OwnerInk)
    }
}

@Composable
internal fun TablesTab(state: OwnerUiState, onFreeTable: (String) -> Unit, onStartTableOrder: (String) -> Unit) {
    val confirmFreeTable = rememberHolder<OwnerFloorTable>()
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // groupBy keeps floors in order of first appearance. Each floor gets a header keyed
        // "floor-<name>", followed by its tables keyed by id.
        state.tables.groupBy { it.floorName }.forEach { (floor, tables) ->
            item(key = "floor-$floor") { Text(floor, color = OwnerInk, fontWeight = FontWeight.Black) }
            items(tables, key = { it.id }) { table ->
                Card(Modifier.fillMaxWidth().testTag("table-${table.id}"), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    // A table counts as occupied while it has an active order id.
                    TableCardContent(
                        table = table,
                        occupied = table.activeOrderId != null,
                        currency = state.storeConfig.currency,
                        state = state,
                        onStartTableOrder = onStartTableOrder,
                        confirmFreeTable = confirmFreeTable,
                    )
                }
            }
        }
    }
    // Freeing a table asks first. Confirming sends the table id and clears the holder, which
    // closes the dialog.
    confirmFreeTable.value?.let { table ->
        AlertDialog(
            onDismissRequest = { confirmFreeTable.value = null },
            title = { Text("Free ${table.name}?") },
            text = { Text("The table is marked available; its order stays as it is.", Modifier.padding(top = 4.dp)) },
            confirmButton = {
                TextButton(onClick = {
                    onFreeTable(table.id)
                    confirmFreeTable.value = null
                }) { Text("Free table") }
            },
            dismissButton = { TextButton(onClick = { confirmFreeTable.value = null }) { Text("Cancel") } },
        )
    }
}
