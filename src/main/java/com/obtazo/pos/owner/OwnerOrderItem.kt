/*
 * Immutable value holding one order's header fields, its optional channel, customer and partner
 * details, and its item lines as OwnerOrderLine values.
 */
package com.obtazo.pos.owner

data class OwnerOrderItem(
    val id: String,
    val orderNo: String,
    val mode: String,
    val status: String,
    val channel: String?,
    val channelStatus: String?,
    val customerName: String?,
    val customerPhone: String?,
    val totalMinor: Long,
    val paidMinor: Long,
    val currency: String,
    val partnerName: String?,
    val createdAt: String,
    val lines: List<OwnerOrderLine>,
)
