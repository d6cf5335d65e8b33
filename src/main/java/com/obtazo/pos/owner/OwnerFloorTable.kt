package com.obtazo.pos.owner

// ===== floor (dine-in tables + live occupancy) =====
data class OwnerFloorTable(
    val id: String,
    val floorName: String,
    val name: String,
    val seats: Int,
    val activeOrderId: String?,
    val activeOrderNo: String? = null,
    val activeTotalMinor: Long = 0
)
