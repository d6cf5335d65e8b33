/*
 * Renders the Riders tab as one lazy list: an optional card with the store-wide sharing switches,
 * the add-rider form, then one card per delivery partner. The PIN, earning and bank edits each use
 * a remembered holder that is handed to every card's content. A RiderDialog below the list shows
 * while its holder contains a partner and empties it on save, cancel or dismiss. Each control only
 * forwards to a callback, and the switches and the add-rider button are disabled while state.busy
 * is set.
 */
package com.obtazo.pos.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Maps a list element to its partner id; the cast assumes every element passed in is an
 * OwnerDeliveryPartner.
 */
private val partnerIdKey: (Any?) -> Any? = { (it as OwnerDeliveryPartner).id }

/**
 * The three holders are created here rather than in each card, so one dialog per kind serves the
 * whole list and survives cards scrolling out of view.
 */
@Composable
internal fun RidersTab(
    state: OwnerUiState,
    onTogglePartnerDuty: (OwnerDeliveryPartner) -> Unit,
    onUpdateRiderPin: (OwnerDeliveryPartner, String) -> Unit,
    onSetRiderEarning: (OwnerDeliveryPartner, String) -> Unit,
    onSetRiderBank: (OwnerDeliveryPartner, String, String, String, String) -> Unit,
    onToggleRiderSharing: (OwnerDeliveryPartner) -> Unit,
    onAddRider: (String, String, String, String, Boolean) -> Unit,
    onUpdateSharing: (Boolean, Boolean) -> Unit,
) {
    // A null value means the dialog is closed; a partner value means it is open for that rider.
    val pinDialogPartner = rememberHolder<OwnerDeliveryPartner>()
    val earningDialogPartner = rememberHolder<OwnerDeliveryPartner>()
    val bankDialogPartner = rememberHolder<OwnerDeliveryPartner>()
    val partners = state.partners
    // Built once per composition from the current partners, so keys follow the list as it stands
    // now.
    val riderKey = OwnerRidersTabKey(partnerIdKey, partners)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The sharing card is left out entirely while state.sharing is null, for example before it
        // has loaded.
        state.sharing?.let { sharing ->
            item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(14.dp)) {
                        // Each switch sends both flags and repeats the other one's current value,
                        // so flipping one never changes the other.
                        SwitchRow("Share riders globally", sharing.shareRidersGlobally, !state.busy) {
                            onUpdateSharing(it, sharing.acceptSharedRiders)
                        }
                        SwitchRow("Accept shared riders", sharing.acceptSharedRiders, !state.busy) {
                            onUpdateSharing(sharing.shareRidersGlobally, it)
                        }
                    }
                }
            }
        }
        item { AddRiderForm(state, onAddRider) }
        // The key falls back to the row index when riderKey gives null, so every row still has a
        // key.
        items(
            partners.size,
            key = { index -> riderKey(index) ?: index },
            contentType = OwnerRidersTabContentType(OwnerRidersTabDefaultContentType, partners),
        ) { index ->
            val partner = partners[index]
            // The test tag carries the partner id, for example rider-7, so tests can find a single
            // rider's card.
            Card(Modifier.fillMaxWidth().testTag("rider-${partner.id}"), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                OwnerRiderCardContent(partner, onTogglePartnerDuty, state, pinDialogPartner, earningDialogPartner, bankDialogPartner)
                // Only partners whose type is exactly in_house_rider get the per-rider sharing
                // switch.
                if (partner.partnerType == "in_house_rider") {
                    SwitchRow("Share across stores", partner.sharedAcrossStores, !state.busy, Modifier.padding(horizontal = 15.dp)) {
                        onToggleRiderSharing(partner)
                    }
                }
            }
        }
    }
    // Each values list is in label order, so v[0] is the first field; the bank dialog passes
    // holder, account number, IFSC and UPI ID in that order.
    RiderDialog(pinDialogPartner, "Rider app PIN for", listOf("PIN")) { p, v -> onUpdateRiderPin(p, v[0]) }
    RiderDialog(earningDialogPartner, "Per-delivery earning for", listOf("Earning per delivery")) { p, v -> onSetRiderEarning(p, v[0]) }
    RiderDialog(bankDialogPartner, "Bank & UPI for", listOf("Account holder", "Account number", "IFSC", "UPI ID")) { p, v ->
        onSetRiderBank(p, v[0], v[1], v[2], v[3])
    }
}

/**
 * The label is also the switch's test tag, so every in-house card's switch carries the same "Share
 * across stores" tag, and only the card's own tag tells them apart.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = OwnerInk)
        Switch(checked = checked, enabled = enabled, onCheckedChange = onChange, modifier = Modifier.testTag(label))
    }
}

/**
 * The fields are saveable, so a half-typed rider survives rotation; Save needs a non-blank name
 * and phone, while vehicle and PIN may be empty.
 */
@Composable
private fun AddRiderForm(state: OwnerUiState, onAddRider: (String, String, String, String, Boolean) -> Unit) {
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var vehicle by rememberSaveable { mutableStateOf("") }
    var pin by rememberSaveable { mutableStateOf("") }
    var shared by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Add rider", color = OwnerInk, fontWeight = FontWeight.Black)
            Input("Rider name", name, { name = it })
            Input("Rider phone", phone, { phone = it }, keyboardType = KeyboardType.Phone)
            Input("Vehicle number", vehicle, { vehicle = it })
            Input("Rider PIN", pin, { pin = it }, keyboardType = KeyboardType.NumberPassword)
            CheckRow("Shared across stores", shared) { shared = it }
            // Values go out untrimmed, and the form clears as soon as the callback returns,
            // without waiting for the result.
            Button(enabled = !state.busy && name.isNotBlank() && phone.isNotBlank(), onClick = {
                onAddRider(name, phone, vehicle, pin, shared)
                name = ""; phone = ""; vehicle = ""; pin = ""; shared = false
            }) { Text("Save rider") }
        }
    }
}

/** One text field per label; Save hands the rider and the typed values on. */
@Composable
private fun RiderDialog(
    holder: MutableState<OwnerDeliveryPartner?>,
    title: String,
    labels: List<String>,
    onSave: (OwnerDeliveryPartner, List<String>) -> Unit,
) {
    // The early return also drops the remembered field values, so reopening a dialog starts with
    // empty fields.
    val partner = holder.value ?: return
    // The fields are keyed on partner id and title, so switching the holder to another rider
    // resets them.
    val values = remember(partner.id, title) { labels.map { mutableStateOf("") } }
    AlertDialog(
        onDismissRequest = { holder.value = null },
        title = { Text("$title ${partner.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Field i edits values[i], which keeps the values list in the same order as
                // labels.
                labels.forEachIndexed { i, label -> Input(label, values[i].value, { values[i].value = it }) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(partner, values.map { it.value })
                holder.value = null
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { holder.value = null }) { Text("Cancel") } },
    )
}
