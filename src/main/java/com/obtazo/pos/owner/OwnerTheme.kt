/*
 * Money formatting and the shared owner and POS colour constants. The formatter reads amounts as
 * integer minor units. It uses the currency's own fraction digits for any ISO code that
 * java.util.Currency knows.
 */
package com.obtazo.pos.owner

import androidx.compose.ui.graphics.Color
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

val OwnerLeaf = Color(0xFF1F6B4A)
val OwnerCanvas = Color(0xFFF4F1EA)
val OwnerInk = Color(0xFF1B1F1D)
val OwnerMuted = Color(0xFF66706B)
val OwnerMint = Color(0xFFD9F2E4)

val PosInk = Color(0xFF17202A)
val PosLeaf = Color(0xFF1F6B4A)
val PosAmber = Color(0xFFB25E09)
val PosAmberSoft = Color(0xFFFFEFD6)
val PosBlue = Color(0xFF1F5FBF)
val PosMuted = Color(0xFF6B7280)
val PosRed = Color(0xFFB42318)
val PosRedSoft = Color(0xFFFDE3E1)
val PosMint = Color(0xFFDDF5E8)
val PosGreen = Color(0xFF16794A)

/** Minor units shown in the currency's own fraction digits: ("INR", 12050) gives "₹120.50". */
fun formatPosMoney(currency: String, minor: Long): String {
    // Currency.getInstance throws for a code it does not know, so runCatching turns that into
    // null. Such codes fall back to the code, a space and two decimals. For an unknown code, 12050
    // gives "<code> 120.50".
    val cur = runCatching { Currency.getInstance(currency) }.getOrNull()
        ?: return "$currency ${"%.2f".format(Locale.US, minor / 100.0)}"
    // Pseudo-currencies report -1 fraction digits, so the value is clamped to 0 and the scale
    // below is never negative.
    val digits = cur.defaultFractionDigits.coerceAtLeast(0)
    val format = NumberFormat.getCurrencyInstance(Locale.US).apply {
        this.currency = cur
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }
    // BigDecimal.valueOf(minor, digits) treats minor as the unscaled value. INR with 2 digits
    // turns 12050 into 120.50, and a 0-digit currency turns 500 into 500 with no division.
    return format.format(java.math.BigDecimal.valueOf(minor, digits))
}
