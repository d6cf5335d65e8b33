/*
 * Saves the base URL, the session tokens with the URL they were issued for, and the printer
 * settings in one private SharedPreferences file. Each read falls back to a caller default or to
 * PrinterConfig's defaults. Writes use apply, so they are visible to reads at once and are written
 * to disk later.
 */
package com.obtazo.pos.owner

import android.content.Context

/**
 * The device's saved settings: the server's base URL, the signed-in session and the printer.
 */
class OwnerSessionVault(context: Context) {

    /**
     * The base URL is stored with the tokens, so a session stays tied to the server that issued it
     * even if the general base URL changes.
     */
    data class StoredAuth(val sessionToken: String, val accountToken: String?, val baseUrl: String)

    private val prefs = context.getSharedPreferences("owner_session", Context.MODE_PRIVATE)

    fun readBaseUrl(default: String): String = prefs.getString("base_url", null) ?: default

    fun saveBaseUrl(baseUrl: String) {
        prefs.edit().putString("base_url", baseUrl).apply()
    }

    /** The saved session, with [default] as its base URL when none was saved with it; null when signed out. */
    fun readAuth(default: String): StoredAuth? {
        // The session token alone decides signed-in; without it the account token and URL are
        // ignored.
        val token = prefs.getString("session_token", null) ?: return null
        return StoredAuth(token, prefs.getString("account_token", null), prefs.getString("auth_base_url", null) ?: default)
    }

    /**
     * A null account token is written as null, which SharedPreferences treats as removing that
     * key, so a stale account token is not kept.
     */
    fun saveAuth(sessionToken: String, accountToken: String?, baseUrl: String) {
        prefs.edit()
            .putString("session_token", sessionToken)
            .putString("account_token", accountToken)
            .putString("auth_base_url", baseUrl)
            .apply()
    }

    /**
     * Only the auth keys are removed; the base URL and printer settings stay.
     */
    fun clearAuth() {
        prefs.edit().remove("session_token").remove("account_token").remove("auth_base_url").apply()
    }

    /**
     * Each field falls back to its PrinterConfig default when nothing was saved, so a fresh
     * install yields exactly PrinterConfig().
     */
    fun readPrinterConfig(): PrinterConfig {
        val d = PrinterConfig()
        return PrinterConfig(
            mode = prefs.getString("printer_mode", d.mode) ?: d.mode,
            tcpHost = prefs.getString("printer_host", d.tcpHost) ?: d.tcpHost,
            tcpPort = prefs.getInt("printer_port", d.tcpPort),
            btName = prefs.getString("printer_bt_name", d.btName) ?: d.btName,
            btAddress = prefs.getString("printer_bt_address", d.btAddress) ?: d.btAddress,
            paperWidthCols = prefs.getInt("printer_cols", d.paperWidthCols),
        )
    }

    fun savePrinterConfig(cfg: PrinterConfig) {
        prefs.edit()
            .putString("printer_mode", cfg.mode)
            .putString("printer_host", cfg.tcpHost)
            .putInt("printer_port", cfg.tcpPort)
            .putString("printer_bt_name", cfg.btName)
            .putString("printer_bt_address", cfg.btAddress)
            .putInt("printer_cols", cfg.paperWidthCols)
            .apply()
    }
}
