/*
 * Immutable order line whose quantity is a Double, so fractional amounts fit.
 */
package com.obtazo.pos.owner

data class OwnerOrderLine(val name: String, val quantity: Double, val note: String?)
