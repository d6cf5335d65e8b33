/*
 * Invoking settles the unpaid rest by "card"; total 500, paid 500 gives 0, sent as 1.
 */
package com.obtazo.pos.owner

internal class SettleCardAction5(
    private val onSettleOrder: (String, Long, String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onSettleOrder(order.id, (order.totalMinor - order.paidMinor).coerceAtLeast(1), "card")
    }
}
