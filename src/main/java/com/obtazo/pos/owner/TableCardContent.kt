/*
 * Renders the body of one floor table's card, with a name and status line on the left and action
 * buttons on the right. The status text is built first from occupancy, order number, running total
 * and seat count. The buttons only report intents upward: starting an order passes the table id,
 * and freeing stores the table in the caller-owned confirmFreeTable state. Both buttons are
 * disabled while state.busy is true.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TableCardContent(
    table: OwnerFloorTable,
    occupied: Boolean,
    currency: String,
    state: OwnerUiState,
    onStartTableOrder: (String) -> Unit,
    confirmFreeTable: MutableState<OwnerFloorTable?>,
) {
    // For an occupied table with order number 12 and 4 seats, this gives "OCCUPIED · #12 ·
    // <formatted total> · 4 Seats". A null order number drops that segment, because listOfNotNull
    // skips it.
    val tableIdentityAndCapacity =
        if (occupied) {
            listOfNotNull(
                "OCCUPIED",
                table.activeOrderNo?.let { "#$it" },
                formatPosMoney(currency, table.activeTotalMinor),
                "${table.seats} Seats",
            ).joinToString(" · ")
        } else {
            "AVAILABLE · ${table.seats} Seats"
        }

    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("${table.name} · ${table.floorName}", color = PosInk, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text(tableIdentityAndCapacity, color = if (occupied) PosAmber else PosLeaf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The click lambda is remembered per callback and table, so it is recreated only when
            // either of them changes.
            Button(
                onClick = remember(onStartTableOrder, table) { { onStartTableOrder(table.id) } },
                enabled = !state.busy,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PosBlue),
            ) { Text(if (occupied) "Open Order" else "Start Order") }
            // Only occupied tables offer Free. Its click just records the table in
            // confirmFreeTable rather than freeing the table directly.
            if (occupied) {
                OutlinedButton(
                    onClick = remember(table) { { confirmFreeTable.value = table } },
                    enabled = !state.busy,
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Free") }
            }
        }
    }
}
