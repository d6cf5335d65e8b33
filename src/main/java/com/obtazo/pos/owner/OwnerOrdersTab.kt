/*
 * Shows the owner's order board as one scrolling list: today's figures, then any incoming channel
 * orders, then the recent orders. Each order is a card whose action buttons appear only when its
 * status, payment, channel or delivery mode allows. Clicks go to action objects built with the
 * order and the matching callback. The Open and Assign rider actions also receive the holders that
 * open the order dialog and the rider picker drawn after the list. Each dialog clears its holder
 * when it finishes, which closes it.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pulls the id from a list element for row keys. It casts without checking, so it must only be
 * given OwnerOrderItem values.
 */
private val orderIdKey: (Any?) -> Any? = { (it as OwnerOrderItem).id }

@Composable
internal fun OrdersTab(
    state: OwnerUiState,
    onMarkReady: (String, String) -> Unit,
    onRingRiders: (String) -> Unit,
    onAutoSelectRider: (String) -> Unit,
    onAssignSpecificRider: (String, String) -> Unit,
    onSettleOrder: (String, Long, String) -> Unit,
    onSendExistingOrderToKitchen: (String) -> Unit,
    onPrintOrder: (OwnerOrderItem) -> Unit,
    onVoidOrder: (String, String) -> Unit,
) {
    val selectedOrder = rememberHolder<OwnerOrderItem>()
    val assignPickerOrder = rememberHolder<OwnerOrderItem>()
    val orders = state.orders
    // Index-based key lookup over the current orders list, built from orderIdKey.
    val itemKey = ItemKeyAt(orderIdKey, orders)
    LazyColumn(
        Modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The KPI card is always the first row, even before any figures arrive.
        item { TodayCard(state.todayKpi) }
        // The queue heading and its rows are left out entirely when no channel orders are waiting.
        if (state.onlineQueue.isNotEmpty()) {
            item { Text("Incoming channel orders", color = OwnerInk, fontWeight = FontWeight.Black) }
            // Queue rows use a "queue-" prefix in both key and test tag, keeping their keys
            // distinct from the recent-order rows' keys.
            state.onlineQueue.forEach { order ->
                item(key = "queue-${order.id}") {
                    OrderCard("queue-${order.id}", order, state, onSettleOrder, onPrintOrder) {
                        // Unlike the recent list below, the queue shows Accept and Ready without
                        // checking that the order has a channel.
                        OrderActionButton(order.channelStatus in setOf(null, "new", "pending"), "Accept", AcceptChannelAction9(onMarkReady, order))
                        OrderActionButton(order.channelStatus == "accepted", "Ready", ReadyChannelAction9(onMarkReady, order))
                        OrderActionButton(order.status == "open", "Send to kitchen", SendToKitchenAction9(onSendExistingOrderToKitchen, order))
                        // Payment buttons need an outstanding balance on a non-zero total. An open
                        // order with total 50000 and 20000 paid shows Cash, UPI and Card; a zero
                        // total shows none.
                        val unpaid = isUnpaid(order) && order.totalMinor > 0
                        OrderActionButton(unpaid, "Cash", SettleCashAction9(onSettleOrder, order))
                        OrderActionButton(unpaid, "UPI", SettleUpiAction9(onSettleOrder, order))
                        OrderActionButton(unpaid, "Card", SettleCardAction9(onSettleOrder, order))
                        // Only delivery orders get rider actions; Print receipt and Open are
                        // always shown.
                        OrderActionButton(order.mode == "delivery", "Assign rider", AssignRiderAction9(state, order, onAutoSelectRider, assignPickerOrder))
                        OrderActionButton(order.mode == "delivery", "Ring riders", RingRidersAction9(onRingRiders, order))
                        OrderActionButton(true, "Print receipt", PrintOrderAction9(onPrintOrder, order))
                        OrderActionButton(true, "Open", SelectOrderAction9(order, selectedOrder))
                    }
                }
            }
        }
        item { Text("Recent orders", color = OwnerInk, fontWeight = FontWeight.Black) }
        // When the key lookup yields null, the row falls back to its index as key.
        items(
            orders.size,
            key = { index -> itemKey(index) ?: index },
            contentType = ItemContentTypeAt(NullContentTypeLambda, orders),
        ) { index ->
            val order = orders[index]
            OrderCard("order-${order.id}", order, state, onSettleOrder, onPrintOrder) {
                // Channel actions here also require order.channel to be set, so orders without a
                // channel never show Accept or Ready.
                OrderActionButton(order.channel != null && order.channelStatus in setOf(null, "new", "pending"), "Accept", AcceptChannelAction5(onMarkReady, order))
                OrderActionButton(order.channel != null && order.channelStatus == "accepted", "Ready", ReadyChannelAction5(onMarkReady, order))
                OrderActionButton(order.status == "open", "Send to kitchen", SendToKitchenAction5(onSendExistingOrderToKitchen, order))
                val unpaid = isUnpaid(order) && order.totalMinor > 0
                OrderActionButton(unpaid, "Cash", SettleCashAction5(onSettleOrder, order))
                OrderActionButton(unpaid, "UPI", SettleUpiAction5(onSettleOrder, order))
                OrderActionButton(unpaid, "Card", SettleCardAction5(onSettleOrder, order))
                OrderActionButton(order.mode == "delivery", "Assign rider", AssignRiderAction5(state, order, onAutoSelectRider, assignPickerOrder))
                OrderActionButton(order.mode == "delivery", "Ring riders", RingRidersAction5(onRingRiders, order))
                OrderActionButton(true, "Print receipt", PrintOrderAction5(onPrintOrder, order))
                OrderActionButton(true, "Open", SelectOrderAction5(order, selectedOrder))
            }
        }
    }
    // Each dialog is drawn only while its holder has an order.
    selectedOrder.value?.let { OrderDialog(it, state, selectedOrder, onVoidOrder) }
    assignPickerOrder.value?.let { RiderPicker(it, state, assignPickerOrder, onAssignSpecificRider, onAutoSelectRider) }
}

/**
 * An order is unpaid when it is neither paid nor voided and has paid less than its total; status
 * is compared as plain text.
 */
private fun isUnpaid(order: OwnerOrderItem) = order.status != "paid" && order.status != "voided" && order.paidMinor < order.totalMinor

@Composable
private fun TodayCard(kpi: OwnerTodayKpi?) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Today", color = OwnerInk, fontWeight = FontWeight.Black)
            // With no KPI yet the card shows a placeholder and leaves the Column early, skipping
            // the figures.
            if (kpi == null) {
                Text("No figures yet.", color = OwnerMuted)
                return@Column
            }
            Text("Orders ${kpi.totalOrders} · Gross ${formatPosMoney(kpi.currency, kpi.grossMinor)}", color = OwnerInk, fontSize = 13.sp)
            Text("Paid ${formatPosMoney(kpi.currency, kpi.paidMinor)}", color = OwnerInk, fontSize = 13.sp)
            Text("Open ${kpi.openCount} · Due ${formatPosMoney(kpi.currency, kpi.openDueMinor)}", color = OwnerInk, fontSize = 13.sp)
            // The low-stock line turns amber only when at least one item is low.
            Text("Low stock ${kpi.lowStock}", color = if (kpi.lowStock > 0) PosAmber else OwnerMuted, fontSize = 13.sp)
        }
    }
}

@Composable
private fun OrderCard(
    tag: String,
    order: OwnerOrderItem,
    state: OwnerUiState,
    onSettleOrder: (String, Long, String) -> Unit,
    onPrintOrder: (OwnerOrderItem) -> Unit,
    actions: @Composable () -> Unit,
) {
    Card(Modifier.fillMaxWidth().testTag(tag), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        // The summary content is built for this card's column scope and invoked with it at once;
        // it gets the same unpaid rule as the payment buttons.
        OrderSummaryRowContent(order, isUnpaid(order), state, onSettleOrder, onPrintOrder)(this)
        // The rider line appears only once a partner name is set.
        order.partnerName?.let { Text("Rider: $it", Modifier.padding(horizontal = 14.dp), color = PosMuted, fontSize = 11.sp) }
        FlowRow(
            Modifier.padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) { actions() }
    }
}

@Composable
private fun OrderActionButton(show: Boolean, label: String, onClick: () -> Unit) {
    // A hidden button emits nothing, so the FlowRow packs only the actions that apply.
    if (show) OutlinedButton(onClick = onClick) { Text(label, fontSize = 11.sp) }
}

@Composable
private fun OrderDialog(
    order: OwnerOrderItem,
    state: OwnerUiState,
    selectedOrder: MutableState<OwnerOrderItem?>,
    onVoidOrder: (String, String) -> Unit,
) {
    // Keyed on the order id, so the void reason starts empty for each order opened.
    var reason by remember(order.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { selectedOrder.value = null },
        title = { Text("Order #${order.orderNo}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Whole quantities drop the decimal, so 2.0 prints as "2x" and 1.5 as "1.5x". A
                // line note follows in parentheses.
                order.lines.forEach { line ->
                    val qty = if (line.quantity % 1.0 == 0.0) line.quantity.toInt().toString() else line.quantity.toString()
                    Text("${qty}x ${line.name}" + (line.note?.let { " ($it)" } ?: ""))
                }
                Text("Total ${formatPosMoney(order.currency, order.totalMinor)} · Paid ${formatPosMoney(order.currency, order.paidMinor)}")
                Text("Status ${order.status}")
                // A voided order hides both the reason field and the Void button, so it cannot be
                // voided again from here.
                if (order.status != "voided") Input("Void reason", reason, { reason = it })
            }
        },
        confirmButton = {
            if (order.status != "voided") {
                // The reason is sent as typed, possibly empty, and the dialog closes right after
                // the call rather than after a reply.
                TextButton(enabled = !state.busy, onClick = {
                    onVoidOrder(order.id, reason)
                    selectedOrder.value = null
                }) { Text("Void order") }
            }
        },
        dismissButton = { TextButton(onClick = { selectedOrder.value = null }) { Text("Close") } },
    )
}

@Composable
private fun RiderPicker(
    order: OwnerOrderItem,
    state: OwnerUiState,
    assignPickerOrder: MutableState<OwnerOrderItem?>,
    onAssignSpecificRider: (String, String) -> Unit,
    onAutoSelectRider: (String) -> Unit,
) {
    // Picking a rider or the server pick calls its callback and then clears the holder, which
    // closes the picker.
    AlertDialog(
        onDismissRequest = { assignPickerOrder.value = null },
        title = { Text("Assign a rider to #${order.orderNo}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only partners who are both on duty and active are listed. With none, only the
                // server pick and Cancel remain.
                state.partners.filter { it.onDuty && it.active }.forEach { partner ->
                    OutlinedButton(onClick = {
                        onAssignSpecificRider(order.id, partner.id)
                        assignPickerOrder.value = null
                    }) { Text(partner.name) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onAutoSelectRider(order.id)
                assignPickerOrder.value = null
            }) { Text("Let the server pick") }
        },
        dismissButton = { TextButton(onClick = { assignPickerOrder.value = null }) { Text("Cancel") } },
    )
}
