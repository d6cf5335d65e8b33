/*
 * Invoking settles the unpaid rest by "upi"; the amount is never below one minor unit.
 */
package com.obtazo.pos.owner

internal class SettleUpiAction5(
    private val onSettleOrder: (String, Long, String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onSettleOrder(order.id, (order.totalMinor - order.paidMinor).coerceAtLeast(1), "upi")
    }
}
