/*
 * Binds an order so invoking reports an "accept" channel action for its id.
 */
package com.obtazo.pos.owner

internal class AcceptChannelAction9(
    private val onChannelAction: (String, String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onChannelAction(order.id, "accept")
    }
}
