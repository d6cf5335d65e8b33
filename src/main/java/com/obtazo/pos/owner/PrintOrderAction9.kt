/*
 * Binds an order so invoking hands the whole order to onPrintOrder.
 */
package com.obtazo.pos.owner

internal class PrintOrderAction9(
    private val onPrintOrder: (OwnerOrderItem) -> Unit,
    private val order: OwnerOrderItem,
) : () -> Unit {
    override fun invoke() {
        onPrintOrder(order)
    }
}
