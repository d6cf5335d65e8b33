/*
 * Renders one order's summary card: a header row with order number, mode and formatted total, a
 * muted status line, and a row of action buttons. The class takes the order, an unpaid flag and
 * the UI state when it is built, and is then invoked as a composable. Settling and printing are
 * handed to the two callbacks. The settle buttons appear only for unpaid orders with a positive
 * total and are disabled while state.busy is true.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class OrderSummaryRowContent(
    private val order: OwnerOrderItem,
    private val isUnpaid: Boolean,
    private val state: OwnerUiState,
    private val onSettleOrder: (String, Long, String) -> Unit,
    private val onPrintOrder: (OwnerOrderItem) -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Underscores in the mode become spaces and the text is uppercased, so "dine_in"
                // shows as "DINE IN". weight(1f) lets the title take the leftover width, which
                // keeps the total pushed to the right.
                Text(
                    "#${order.orderNo} · ${order.mode.replace('_', ' ').uppercase()}",
                    color = PosInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    formatPosMoney(order.currency, order.totalMinor),
                    color = PosLeaf,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                )
            }
            // channelStatus is shown in place of status when it is present, and a null
            // customerName is dropped by listOfNotNull. The item count appears only when there are
            // lines, and each line counts as at least 1, so quantities that convert to 2 and 0
            // give "3 items".
            Text(
                listOfNotNull(
                    (order.channelStatus ?: order.status).uppercase(),
                    order.customerName,
                    order.lines.takeIf { it.isNotEmpty() }?.let { "${it.sumOf { line -> line.quantity.toInt().coerceAtLeast(1) }} items" },
                ).joinToString(" · "),
                color = PosMuted,
                fontSize = 11.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (isUnpaid && order.totalMinor > 0) {
                    // The amount due is the unpaid balance with a floor of one minor unit. A total
                    // of 5000 with 2000 paid gives 3000, and with 5000 paid it gives 1, so the
                    // callback always receives a positive amount.
                    val amountDue = (order.totalMinor - order.paidMinor).coerceAtLeast(1)
                    Button(
                        enabled = !state.busy,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PosLeaf),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        onClick = { onSettleOrder(order.id, amountDue, "cash") },
                    ) { Text("Mark paid", fontSize = 11.sp, fontWeight = FontWeight.Black) }
                    // Sends the same amount as the cash button, with "momo" in place of "cash" as
                    // the method.
                    OutlinedButton(
                        enabled = !state.busy,
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        onClick = { onSettleOrder(order.id, amountDue, "momo") },
                    ) { Text("MoMo due", fontSize = 11.sp, fontWeight = FontWeight.Black) }
                }
                // Print is shown for every order and is not disabled while state.busy is true.
                OutlinedButton(
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    onClick = { onPrintOrder(order) },
                ) { Text("Print", fontSize = 11.sp, fontWeight = FontWeight.Black) }
            }
        }
    }
}
