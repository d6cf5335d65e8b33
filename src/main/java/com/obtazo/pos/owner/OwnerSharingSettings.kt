package com.obtazo.pos.owner

/**
 * Store-wide rider sharing. Money is in minor units.
 */
data class OwnerSharingSettings(
    val orgCode: String,
    val storeName: String,
    val shareRidersGlobally: Boolean,
    val acceptSharedRiders: Boolean,
    val sharedPickupRadiusKm: Double,
    val defaultSharedEarningMinor: Long,
)
