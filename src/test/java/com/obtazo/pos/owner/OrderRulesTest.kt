/*
 * Plain JVM checks of the settle actions and the ESC/POS receipt builder, with no UI or server. A
 * helper builds an order where only the total, the amount paid and the lines vary.
 */
package com.obtazo.pos.owner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderRulesTest {
    /**
     * Only total, paid and lines change between cases. Every other field is fixed, so the balance
     * is total minus paid.
     */
    private fun order(total: Long, paid: Long, lines: List<OwnerOrderLine> = emptyList()) =
        OwnerOrderItem("o1", "42", "takeaway", "open", null, null, null, null, total, paid, "INR", null, "", lines)

    @Test
    fun settleActionsSendTheBalanceButNeverLessThanOne() {
        val sent = mutableListOf<Triple<String, Long, String>>()
        val settle = { id: String, amount: Long, method: String -> sent += Triple(id, amount, method) }
        // 5000 total with 2000 paid sends the 3000 balance.
        SettleCashAction5(settle, order(5000, 2000))()
        // Fully paid (balance 0) and overpaid (balance -1000) both send 1, the floor.
        SettleUpiAction9(settle, order(5000, 5000))()
        SettleCardAction5(settle, order(5000, 6000))()
        assertEquals(
            listOf(Triple("o1", 3000L, "cash"), Triple("o1", 1L, "upi"), Triple("o1", 1L, "card")),
            sent,
        )
    }

    @Test
    fun receiptPadsTotalsAndCutsTheFractionalLines() {
        // Whole quantities print without decimals ("2x"), while 0.5 keeps its fraction. A note
        // prints on its own indented line.
        val lines = listOf(OwnerOrderLine("Dosa", 2.0, "no onion"), OwnerOrderLine("Rice", 0.5, null))
        val bytes = EscPosPrinter.buildOrderReceipt("Green Leaf", order(15000, 0, lines), 32)
        val text = String(bytes, Charsets.UTF_8)
        assertTrue(text.contains("2x Dosa\n") || text.contains("2x Dosa "))
        assertTrue(text.contains("  * no onion\n"))
        assertTrue(text.contains("0.5x Rice"))
        // On a 32-column receipt, TOTAL (5 chars) and "INR 150.00" (10 chars) are separated by 17
        // spaces so the line fills the width exactly.
        assertTrue(text.contains("TOTAL" + " ".repeat(32 - 5 - 10) + "INR 150.00\n"))
        assertTrue(text.contains("-".repeat(32) + "\n"))
        // The receipt must end in exactly these four bytes.
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0), bytes.copyOfRange(bytes.size - 4, bytes.size))
        val narrow = String(EscPosPrinter.buildOrderReceipt("G", order(15000, 0, listOf(OwnerOrderLine("A very long item name indeed", 1.0, null))), 16))
        // At 16 columns, "1x " plus the name is cut to 16 characters, and the trailing spaces of
        // the cut are kept.
        assertTrue(narrow.contains("1x A very long  \n"))
    }
}
