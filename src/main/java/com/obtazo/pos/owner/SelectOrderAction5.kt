/*
 * Invoking stores the bound order in selectedOrder, where Compose code reading that state observes
 * it.
 */
package com.obtazo.pos.owner

import androidx.compose.runtime.MutableState

internal class SelectOrderAction5(
    private val order: OwnerOrderItem,
    private val selectedOrder: MutableState<OwnerOrderItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedOrder.value = order
    }
}
