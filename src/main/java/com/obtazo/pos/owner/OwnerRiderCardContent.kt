/*
 * Renders one delivery partner as a card: a header row with the partner's name, a muted detail
 * line and a pill-shaped status chip, then, for in-house riders only, a wrapping row of controls
 * from OwnerRidersFlowRowContent. The card itself reads only partner fields. The duty callback, UI
 * state and dialog holders pass straight through to that controls block.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three dialog holders are passed to OwnerRidersFlowRowContent unchanged; this card itself never reads or
 * writes them.
 */
@Composable
internal fun ColumnScope.OwnerRiderCardContent(
    partner: OwnerDeliveryPartner,
    onTogglePartnerDuty: (OwnerDeliveryPartner) -> Unit,
    state: OwnerUiState,
    pinDialogPartner: MutableState<OwnerDeliveryPartner?>,
    earningDialogPartner: MutableState<OwnerDeliveryPartner?>,
    bankDialogPartner: MutableState<OwnerDeliveryPartner?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Inside a Row, weight(1f) lets the unweighted chip keep its natural width, and this
            // text column takes whatever width is left.
            Column(Modifier.weight(1f)) {
                Text(
                    text = partner.name,
                    color = OwnerInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // listOfNotNull drops a null phone or vehicle number, so no empty segment appears
                // between separators. The duty word is always present, so the line is never blank.
                // For example, phone set, vehicle null and on duty gives "phone · On duty".
                Text(
                    text = listOfNotNull(
                        partner.phone,
                        partner.vehicleNumber,
                        if (partner.onDuty) "On duty" else "Off duty",
                    ).joinToString(" · "),
                    color = OwnerMuted,
                    fontSize = 12.sp,
                )
            }
            // A 999.dp corner radius is larger than the chip's height, so the corners clamp into a
            // full pill. The colour is OwnerMint when on duty, otherwise a fixed colour literal.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = if (partner.onDuty) OwnerMint else Color(0xFFF0F2F1),
            ) {
                RiderStatusChip(partner)
            }
        }
        // Only an exact, case-sensitive match on "in_house_rider" shows the controls; every other
        // partner type shows just the header.
        if (partner.partnerType == "in_house_rider") {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Content() runs with the freshly built OwnerRidersFlowRowContent as receiver, so
                // its items land in this FlowRow and wrap onto new lines with 8dp gaps.
                with(OwnerRidersFlowRowContent(
                    onTogglePartnerDuty = onTogglePartnerDuty,
                    partner = partner,
                    state = state,
                    pinDialogPartner = pinDialogPartner,
                    earningDialogPartner = earningDialogPartner,
                    bankDialogPartner = bankDialogPartner,
                )) { Content() }
            }
        }
    }
}
