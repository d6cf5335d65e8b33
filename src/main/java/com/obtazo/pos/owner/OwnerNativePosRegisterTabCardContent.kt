/*
 * Renders one catalog item as a register row. The left side shows the item's name with a stock
 * badge, and below it a line with the price, category and SKU. The right side shows either an Add
 * button or a minus/count/plus stepper. The composable keeps no state of its own: it reads the
 * quantity passed in and reports each change through updateQty as the item plus the new absolute
 * quantity. The caller must store that value and recompose with it for the row to change.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun OwnerNativePosRegisterTabCardContent(
    qty: Int,
    item: OwnerCatalogItem,
    updateQty: (OwnerCatalogItem, Int) -> Unit,
    currency: String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Giving the text column weight 1f lets it take all the width the controls don't use, so
        // the buttons keep their natural size and the text column absorbs any squeeze.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    item.name,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = PosInk,
                )
                // Stock badge: out of stock, low stock, or the tracked quantity on hand
                when {
                    // The when takes only its first true branch, so an item flagged both out and
                    // low shows "Out". The count badge appears only when neither flag is set,
                    // stock is tracked and stockOnHand is non-null. Otherwise no badge is drawn at
                    // all.
                    item.isOutOfStock ->                     Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = PosRedSoft,
                    ) { Text("Out", Modifier.padding(horizontal = 7.dp, vertical = 2.dp), fontWeight = FontWeight.Bold, fontSize = 10.sp, color = PosRed) }
                    item.isLowStock ->                         Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = PosAmberSoft,
                    ) { Text("Low", Modifier.padding(horizontal = 7.dp, vertical = 2.dp), fontWeight = FontWeight.Bold, fontSize = 10.sp, color = PosAmber) }
                    item.trackStock && item.stockOnHand != null ->                         Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = PosMint,
                    ) { Text("${item.stockOnHand}", Modifier.padding(horizontal = 7.dp, vertical = 2.dp), fontWeight = FontWeight.ExtraBold, fontSize = 10.sp, color = PosGreen) }
                }
            }
            // listOfNotNull drops a null category or SKU, so joinToString puts separators only
            // between the parts present. For example, a price plus SKU "A1" with no category gives
            // "<price> · SKU: A1".
            Text(
                listOfNotNull(
                    formatPosMoney(currency, item.priceMinor),
                    item.categoryName,
                    item.sku?.let { "SKU: $it" },
                ).joinToString(" · "),
                fontSize = 12.sp,
                color = PosMuted,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The row switches on the exact value zero: qty 0 shows the Add button, and any other
        // value shows the stepper.
        if (qty == 0) {
            // Add always sends quantity 1 and is disabled while the item is out of stock.
            Button(
                { updateQty(item, 1) },
                enabled = !item.isOutOfStock,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PosBlue),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // The icons pass a null content description because the text label beside them
                // carries the meaning.
                Icon(Icons.Default.Add, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Add", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Minus sends qty - 1, so at qty 1 it sends 0. Once the caller stores that, the
                // row falls back to the Add button.
                IconButton(
                    onClick = { updateQty(item, qty - 1) },
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color.White),
                ) { Icon(Icons.Default.Remove, null, tint = PosInk, modifier = Modifier.size(14.dp)) }
                Text("$qty", fontWeight = FontWeight.Black, fontSize = 15.sp, color = PosInk)
                // Plus sends qty + 1, e.g. 3 becomes 4, and nothing in this row caps the value.
                IconButton(
                    onClick = { updateQty(item, qty + 1) },
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(PosBlue),
                ) { Icon(Icons.Default.Add, null, tint = Color.White, modifier = Modifier.size(14.dp)) }
            }
        }
    }
}
