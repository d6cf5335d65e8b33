/*
 * Holds one delivery partner's contact, vehicle and status details as an immutable value.
 */
package com.obtazo.pos.owner

/**
 * Stores no PIN itself, only the hasPin flag.
 */
data class OwnerDeliveryPartner(
    val id: String,
    val outletId: String?,
    val outletName: String?,
    val name: String,
    val partnerType: String,
    val provider: String,
    val phone: String?,
    val vehicleType: String?,
    val vehicleNumber: String?,
    val onDuty: Boolean,
    val active: Boolean,
    val sharedAcrossStores: Boolean,
    val hasPin: Boolean
)
