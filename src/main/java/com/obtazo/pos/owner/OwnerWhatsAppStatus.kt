/*
 * Immutable snapshot of an owner's WhatsApp link state, including the pairing QR image, connected
 * phone and last disconnect details.
 */
package com.obtazo.pos.owner

/**
 * Default values describe a session that is disconnected and has never connected.
 */
data class OwnerWhatsAppStatus(
    val status: String = "disconnected",
    val phone: String? = null,
    val pushName: String? = null,
    val qrDataUrl: String? = null,
    val lastError: String? = null,
    val wasConnected: Boolean = false,
    val reconnectRequired: Boolean = false,
    val lastConnectedPhone: String? = null,
    val disconnectedAt: String? = null,
    val disconnectReason: String? = null,
)
