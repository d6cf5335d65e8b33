package com.obtazo.pos.owner

import androidx.compose.runtime.MutableState

internal class AssignRiderAction5(
    private val state: OwnerUiState,
    private val order: OwnerOrderItem,
    private val onAutoSelectRider: (String) -> Unit,
    private val assignPickerOrder: MutableState<OwnerOrderItem?>,
) : () -> Unit {
    /**
     * Reads partners when clicked, from the state object captured at construction time.
     */
    override fun invoke() {
        // Opens the rider picker when partners are known, otherwise lets the rider be chosen automatically.
        if (state.partners.isNotEmpty()) {
                          // Stores the whole order here, whereas auto-selection below receives
                          // only its id.
                          assignPickerOrder.value = order
                        } else {
                          onAutoSelectRider(order.id)
                        }
    }
}
