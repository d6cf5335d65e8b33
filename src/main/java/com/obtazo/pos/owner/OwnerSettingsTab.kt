/*
 * Builds the Settings tab and the WhatsApp reconnect dialog. The printer card edits a local draft
 * seeded from state.printer and sends a new PrinterConfig to onSavePrinter only when Save is
 * pressed, while test print and drawer go straight to their callbacks. Both the card and the
 * dialog describe the link through whatsAppLine. The dialog asks to connect once when it appears,
 * polls status every five seconds until it reads connected, and decodes the QR image from the
 * status's data URL.
 */
package com.obtazo.pos.owner

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executor
import kotlinx.coroutines.delay

@Composable
internal fun SettingsTab(
    state: OwnerUiState,
    executor: Executor,
    onSavePrinter: (PrinterConfig) -> Unit,
    onTestPrint: () -> Unit,
    onKickDrawer: () -> Unit,
    onShowNotice: (String) -> Unit,
    onOpenWhatsappConnect: () -> Unit,
) {
    val context = LocalContext.current
    val saved = state.printer
    // The draft fields are keyed on the saved config, so a newly saved or reloaded config replaces
    // any unsaved edits.
    var mode by remember(saved) { mutableStateOf(saved.mode) }
    var host by remember(saved) { mutableStateOf(saved.tcpHost) }
    var port by remember(saved) { mutableStateOf(saved.tcpPort.toString()) }
    var bt by remember(saved) { mutableStateOf(saved.btName to saved.btAddress) }
    var cols by remember(saved) { mutableStateOf(saved.paperWidthCols.toString()) }
    // Not keyed on saved, so the found Bluetooth devices survive a save; each pair is a name and
    // an address.
    var paired by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Thermal printer", color = OwnerInk, fontWeight = FontWeight.Black)
                ChoiceRow(listOf("tcp", "bluetooth"), mode, { if (it == "tcp") "Network (TCP)" else "Bluetooth" }) { mode = it }
                if (mode == "tcp") {
                    Input("Printer host", host, { host = it }, keyboardType = KeyboardType.Uri)
                    Input("Printer port", port, { port = it }, keyboardType = KeyboardType.Number)
                } else {
                    OutlinedButton(onClick = {
                        // Bluetooth calls block, so they stay off the main thread.
                        executor.execute {
                            // The result is written straight into the paired state, which
                            // recomposes the device choices below.
                            val found = EscPosPrinter.listPairedBluetoothPrinters(context)
                            paired = found
                            if (found.isEmpty()) onShowNotice("No paired Bluetooth printers found.")
                        }
                    }) { Text("Find paired printers") }
                    // Choices are keyed by address and labelled by the matching device name from
                    // paired.
                    ChoiceRow(paired.map { it.second }, bt.second, { a -> paired.first { it.second == a }.first }) { a ->
                        bt = paired.first { it.second == a }
                    }
                    if (bt.second.isNotBlank()) Text("Selected: ${bt.first} (${bt.second})", color = OwnerMuted)
                }
                Input("Paper width (columns)", cols, { cols = it }, keyboardType = KeyboardType.Number)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Port and width text that does not parse falls back to the saved value; for
                    // example a port of "91a0" keeps saved.tcpPort. The host is trimmed, and both
                    // TCP and Bluetooth fields are saved whichever mode is chosen.
                    Button(onClick = {
                        onSavePrinter(
                            PrinterConfig(
                                mode = mode,
                                tcpHost = host.trim(),
                                tcpPort = port.trim().toIntOrNull() ?: saved.tcpPort,
                                btName = bt.first,
                                btAddress = bt.second,
                                paperWidthCols = cols.trim().toIntOrNull() ?: saved.paperWidthCols,
                            ),
                        )
                    }) { Text("Save printer") }
                    OutlinedButton(onClick = onTestPrint) { Text("Test print") }
                    OutlinedButton(onClick = onKickDrawer) { Text("Open drawer") }
                }
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("WhatsApp", color = OwnerInk, fontWeight = FontWeight.Black)
                Text(whatsAppLine(state.whatsappStatus), color = OwnerMuted)
                Button(onClick = onOpenWhatsappConnect) { Text("Connect WhatsApp") }
            }
        }
    }
}

/**
 * The branches are checked in order, so a connected status never reports reconnect, and each label
 * falls back through its optional fields to fixed text.
 */
private fun whatsAppLine(status: OwnerWhatsAppStatus?): String = when {
    status == null -> "Status unknown."
    status.status == "connected" -> "Linked: ${status.phone ?: status.pushName ?: "connected"}"
    status.reconnectRequired -> "Disconnected: ${status.disconnectReason ?: status.lastError ?: "reconnect needed"}"
    else -> "Not linked (${status.status})."
}

@Composable
internal fun WhatsAppDialog(
    state: OwnerUiState,
    onDismissWhatsappConnect: () -> Unit,
    onRefreshWhatsapp: () -> Unit,
    onConnectWhatsapp: () -> Unit,
) {
    // The dialog is recomposed as state.whatsappStatus updates, which is how polling results reach
    // the text and the QR image.
    val status = state.whatsappStatus
    val linked = status?.status == "connected"
    // Keyed on Unit, so the connect request runs once each time the dialog enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { onConnectWhatsapp() }
    // Refreshes until the phone has scanned the code.
    LaunchedEffect(linked) {
        // linked is fixed for each run of this effect, so the loop goes on until the key changes
        // to true or the dialog closes, either of which cancels it.
        while (!linked) {
            delay(5_000)
            onRefreshWhatsapp()
        }
    }
    // Recomputed only when the data URL changes. A URL with no base64 part gives an empty string
    // and so null, and any decode failure also ends as null.
    val qr = remember(status?.qrDataUrl) {
        status?.qrDataUrl?.substringAfter("base64,", "")?.takeIf { it.isNotBlank() }?.let { data ->
            runCatching { Base64.decode(data, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
        }
    }
    AlertDialog(
        onDismissRequest = onDismissWhatsappConnect,
        title = { Text("Reconnect WhatsApp") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(whatsAppLine(status))
                // The code is shown only while not linked and a bitmap exists; otherwise only the
                // status line is shown.
                if (!linked && qr != null) {
                    Text("Scan this code with WhatsApp on the store's phone.")
                    Image(qr.asImageBitmap(), "WhatsApp QR code", Modifier.size(200.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onRefreshWhatsapp) { Text("Refresh status") } },
        dismissButton = { TextButton(onClick = onDismissWhatsappConnect) { Text("Close") } },
    )
}
