/*
 * Renders four rounded outlined action buttons for one delivery partner inside a flow row, all
 * disabled while the shared UI state is busy. The duty button calls the supplied callback
 * directly. The PIN, earning and bank buttons only store the partner in caller-owned mutable
 * states, which the caller reads to choose which dialog to show.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class OwnerRidersFlowRowContent(
    private val onTogglePartnerDuty: (OwnerDeliveryPartner) -> Unit,
    private val partner: OwnerDeliveryPartner,
    private val state: OwnerUiState,
    private val pinDialogPartner: MutableState<OwnerDeliveryPartner?>,
    private val earningDialogPartner: MutableState<OwnerDeliveryPartner?>,
    private val bankDialogPartner: MutableState<OwnerDeliveryPartner?>,
) {
    /**
     * As a FlowRowScope extension, this can only be called inside a FlowRow, which wraps the
     * buttons onto new lines when the width runs out.
     */
    @Composable
    fun FlowRowScope.Content() {
        OutlinedButton(
            onClick = { onTogglePartnerDuty(partner) },
            enabled = !state.busy,
            content = partnerDutyLabel(partner),
            shape = RoundedCornerShape(10.dp),
        )
        // Setting the value recomposes whatever reads this state; nothing here ever sets it back
        // to null.
        OutlinedButton(
            onClick = { pinDialogPartner.value = partner },
            enabled = !state.busy,
            content = partnerPinLabel(partner),
            shape = RoundedCornerShape(10.dp),
        )
        OutlinedButton(
            onClick = { earningDialogPartner.value = partner },
            enabled = !state.busy,
            content = { Text("Earning") },
            shape = RoundedCornerShape(10.dp),
        )
        OutlinedButton(
            onClick = { bankDialogPartner.value = partner },
            enabled = !state.busy,
            content = { Text("Bank") },
            shape = RoundedCornerShape(10.dp),
        )
    }
}
