package com.obtazo.pos.owner

/**
 * Today's owner KPIs. Money amounts are in minor currency units.
 */
data class OwnerTodayKpi(
  val totalOrders: Int,
  val grossMinor: Long,
  val paidMinor: Long,
  val openCount: Int,
  val openDueMinor: Long,
  val lowStock: Int,
  val currency: String = "INR",
)
