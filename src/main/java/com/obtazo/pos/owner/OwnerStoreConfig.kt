package com.obtazo.pos.owner

/**
 * Store settings the POS follows. Every field has a default, so OwnerStoreConfig() stands in
 * until the server's settings arrive.
 */
data class OwnerStoreConfig(
    val currency: String = "INR",
    val orderModes: List<String> = listOf("counter", "takeaway", "dine_in", "delivery"),
    val defaultOrderMode: String = "counter",
    val useKitchen: Boolean = true,
    val paymentMethods: List<String> = listOf("cash", "upi", "card"),
    val upiRequireReference: Boolean = false,
)
