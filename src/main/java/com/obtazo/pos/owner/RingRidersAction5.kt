/*
 * Binds an order so invoking passes its id to onRingRiders.
 */
package com.obtazo.pos.owner

internal class RingRidersAction5(
    private val onRingRiders: (String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onRingRiders(order.id)
    }
}
