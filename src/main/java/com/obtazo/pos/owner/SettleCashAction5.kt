/*
 * Invoking settles the unpaid rest by "cash"; total 500, paid 200 gives 300, sent unchanged.
 */
package com.obtazo.pos.owner

internal class SettleCashAction5(
    private val onSettleOrder: (String, Long, String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onSettleOrder(order.id, (order.totalMinor - order.paidMinor).coerceAtLeast(1), "cash")
    }
}
