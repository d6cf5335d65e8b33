package com.obtazo.pos.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The rider's duty word, inside the card's pill. */
@Composable
internal fun RiderStatusChip(partner: OwnerDeliveryPartner) {
    Text(
        if (partner.onDuty) "ON DUTY" else "OFF DUTY",
        Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (partner.onDuty) OwnerLeaf else OwnerMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Says what a press of the duty button will do. */
internal fun partnerDutyLabel(partner: OwnerDeliveryPartner): @Composable RowScope.() -> Unit =
    { Text(if (partner.onDuty) "Go off duty" else "Go on duty") }

/** Says whether a press sets a first PIN or changes the one the rider has. */
internal fun partnerPinLabel(partner: OwnerDeliveryPartner): @Composable RowScope.() -> Unit =
    { Text(if (partner.hasPin) "Change PIN" else "Set PIN") }
