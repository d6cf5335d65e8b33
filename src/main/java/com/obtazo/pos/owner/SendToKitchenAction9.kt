/*
 * Binds an order so invoking passes its id to onSendToKitchen.
 */
package com.obtazo.pos.owner

internal class SendToKitchenAction9(
    private val onSendToKitchen: (String) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onSendToKitchen(order.id)
    }
}
