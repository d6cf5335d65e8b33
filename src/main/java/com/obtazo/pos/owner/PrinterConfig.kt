/*
 * Immutable printer settings; the defaults select tcp mode on port 9100 with 32-column paper.
 */
package com.obtazo.pos.owner

data class PrinterConfig(
    val mode: String = "tcp",
    val tcpHost: String = "",
    val tcpPort: Int = 9100,
    val btName: String = "",
    val btAddress: String = "",
    val paperWidthCols: Int = 32,
)
