package com.obtazo.pos.owner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal ESC/POS encoder and sender for thermal receipt printers.
 * Builds a byte buffer and writes it to the printer over TCP or Bluetooth SPP.
 * Also opens the cash drawer via the ESC/POS pulse command.
 */
object EscPosPrinter {

    // ---------- ESC/POS command writers ----------
    private fun writeBytes(out: ByteArrayOutputStream, vararg bytes: Int) {
        // OutputStream.write(Int) keeps only the low 8 bits, so callers pass raw byte values
        // 0..255.
        for (b in bytes) out.write(b)
    }
    private fun writeText(out: ByteArrayOutputStream, s: String) = out.write(s.toByteArray(Charsets.UTF_8))
    private fun line(out: ByteArrayOutputStream, s: String = "") {
        writeText(out, s); out.write(0x0A)
    }

    /** "Left" padded with spaces so "Right" lands at the right edge of [cols]. */
    private fun padRow(cols: Int, out: ByteArrayOutputStream, left: String, right: String) {
        // Reserves one space before [right]; with an empty [right] the left text may use cols - 1
        // chars. Example: cols 32, right "INR 150.00" gives maxLeft 21.
        val maxLeft = (cols - right.length - 1).coerceAtLeast(1)
        val l = if (left.length > maxLeft) left.take(maxLeft) else left
        // Always at least one space, even if the row then runs past [cols]. Widths count UTF-16
        // chars, not the UTF-8 bytes sent.
        val spaces = (cols - l.length - right.length).coerceAtLeast(1)
        line(out, l + " ".repeat(spaces) + right)
    }

    // ---------- Receipt content ----------
    /** Build a receipt for one order. [cols] = chars per line. */
    fun buildOrderReceipt(storeName: String, order: OwnerOrderItem, cols: Int = 32): ByteArray {
        val out = ByteArrayOutputStream()
        // ESC @ resets the printer so formatting from an earlier job does not carry over.
        writeBytes(out, 0x1B, 0x40) // init
        writeBytes(out, 0x1B, 0x61, 1) // center
        writeBytes(out, 0x1B, 0x45, 1) // bold on
        writeBytes(out, 0x1D, 0x21, 0x01) // double height
        line(out, storeName.uppercase())
        // Size and bold are reset before the next line, or they would apply to every following
        // line.
        writeBytes(out, 0x1D, 0x21, 0x00) // normal size
        writeBytes(out, 0x1B, 0x45, 0) // bold off
        line(out, "Order #${order.orderNo} (${order.mode.uppercase()})")
        line(out, "-".repeat(cols))
        writeBytes(out, 0x1B, 0x61, 0) // left
        order.customerName?.let { line(out, "Customer: $it") }
        order.customerPhone?.let { line(out, "Phone: $it") }
        line(out, "Status: ${order.channelStatus ?: order.status}")
        line(out, "-".repeat(cols))
        if (order.lines.isEmpty()) {
            line(out, "Items included on POS order")
        } else {
            order.lines.forEach { ln ->
                val qty = if ((ln.quantity % 1.0) == 0.0) ln.quantity.toInt().toString() else ln.quantity.toString()
                padRow(cols, out, "${qty}x ${ln.name}", "")
                ln.note?.let { line(out, "  * $it") }
            }
        }
        line(out, "-".repeat(cols))
        writeBytes(out, 0x1B, 0x45, 1)
        // Amounts are in hundredths: 15000 prints as "150.00". String.format uses the default
        // locale, so the decimal separator follows it.
        padRow(cols, out, "TOTAL", "${order.currency} ${"%.2f".format(order.totalMinor / 100.0)}")
        writeBytes(out, 0x1B, 0x45, 0)
        padRow(cols, out, "PAID", "${order.currency} ${"%.2f".format(order.paidMinor / 100.0)}")
        line(out, "")
        writeBytes(out, 0x1B, 0x61, 1)
        line(out, "Thank you! Powered by ObtaZo POS")
        line(out, "")
        line(out, "") // feed before cut
        line(out, "")
        // The blank lines above move the text past the cutter before the partial cut.
        writeBytes(out, 0x1D, 0x56, 0x42, 0) // partial cut
        return out.toByteArray()
    }

    /** Small test receipt to verify connectivity. */
    fun buildTestReceipt(storeName: String, cols: Int = 32): ByteArray {
        val sample = OwnerOrderItem(
            "test", "TEST-01", "counter", "paid", null, null, "Printer Test", null,
            15000, 15000, "INR",
            null, "",
            listOf(OwnerOrderLine("Sample Item", 1.0, null)),
        )
        return buildOrderReceipt(storeName, sample, cols)
    }

    /** ESC/POS "pulse" command that kicks the cash drawer connected to the printer. */
    fun cashDrawerBytes(): ByteArray =
        // ESC p m t1 t2  — pulse pin 2, ~50ms on / ~500ms off
        byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    // ---------- Sending ----------
    /** Send [bytes] via the printer's configured connection (LAN or Bluetooth SPP). */
    fun send(context: Context, cfg: PrinterConfig, bytes: ByteArray) {
        // Any mode other than "bluetooth" goes over TCP.
        if (cfg.mode == "bluetooth") sendBluetooth(context, cfg.btAddress, bytes)
        else sendTcp(cfg.tcpHost, cfg.tcpPort, bytes)
    }

    /** Opens a TCP socket to the printer and writes the bytes. Blocking — call off the main thread. */
    private fun sendTcp(host: String, port: Int, bytes: ByteArray) {
        val clean = host.trim()
        if (clean.isEmpty()) throw IllegalArgumentException("Enter the thermal printer IP address first.")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(clean, port.coerceIn(1, 65535)), 5000)
            // This timeout applies to reads only.
            socket.soTimeout = 5000
            socket.getOutputStream().use { os ->
                os.write(bytes)
                os.flush()
            }
        }
    }

    // ---------- Bluetooth (Classic / SPP) ----------
    private val SPP_UUID: java.util.UUID = java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Connects to a paired Bluetooth printer (by MAC) over the SPP/RFCOMM serial
     * profile and writes the ESC/POS bytes. Blocking — call off the main thread.
     * Needs BLUETOOTH_CONNECT on 12+.
     */
    @SuppressLint("MissingPermission")
    private fun sendBluetooth(context: Context, address: String, bytes: ByteArray) {
        if (address.isBlank()) throw IllegalArgumentException("Select a paired Bluetooth printer first.")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: throw IllegalStateException("Bluetooth is not available on this device.")
        if (!adapter.isEnabled) throw IllegalArgumentException("Turn on Bluetooth before printing.")
        // Throws IllegalArgumentException if [address] is not a valid MAC format.
        val device = adapter.getRemoteDevice(address)
        // Stop discovery before connecting.
        adapter.cancelDiscovery()
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.use { os ->
                os.write(bytes)
                os.flush()
            }
        }
    }

    /** Lists paired ("bonded") Bluetooth devices as (name, MAC). Needs BLUETOOTH_CONNECT on 12+. Empty if none/unavailable. */
    @SuppressLint("MissingPermission")
    fun listPairedBluetoothPrinters(context: Context): List<Pair<String, String>> {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        // Any failure here yields an empty list, including a missing permission.
        return runCatching {
            adapter.bondedDevices.map { (it.name ?: "Bluetooth Device") to it.address }.sortedBy { it.first }
        }.getOrDefault(emptyList())
    }
}
