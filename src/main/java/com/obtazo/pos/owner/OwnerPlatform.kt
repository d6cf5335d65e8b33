/*
 * Wraps Android system services for the owner app: alert notifications that reopen the main
 * activity, default-network callbacks and a connectivity check. It also covers HTTP set-up, the
 * update probe and JSON reply checks. Most system calls are wrapped so a failure yields null,
 * false or nothing. parseJsonOrThrow instead turns bad replies into OwnerApiException.
 * configureHttp is expected to run on a connection before it is used, as checkForUpdate does.
 */
package com.obtazo.pos.owner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import org.json.JSONObject

/**
 * What the app needs from the phone: notifications, the network state and HTTP set-up, plus the
 * update probe and the JSON error rules every request shares.
 */
object OwnerPlatform {
    /**
     * Channel id shared by channel creation and every notification built here.
     */
    private const val ALERT_CHANNEL = "owner_alerts"

    /**
     * Called before each notification. Creating a channel with an existing id again does not reset
     * the importance the user chose. Returns quietly when there is no notification service.
     */
    fun ensureAlertChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL, "Store alerts", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun postOrderAlert(context: Context, title: String, body: String) {
        // Order alerts reuse the fixed id 1001, so a new one replaces the order alert still
        // showing.
        notify(context, 1001, title, body, Intent(context, OwnerMainActivity::class.java))
    }

    fun postWhatsAppDisconnectAlert(context: Context, businessName: String, phone: String?, reason: String?) {
        // SINGLE_TOP reuses the main activity if it is already on top, and the intent carries the
        // open_whatsapp_reconnect extra for it to read.
        val intent = Intent(context, OwnerMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_whatsapp_reconnect", true)
        // Without a phone the first sentence is "WhatsApp is disconnected."; a non-null reason is
        // appended after a space.
        val body = listOfNotNull(phone?.let { "WhatsApp $it is disconnected." } ?: "WhatsApp is disconnected.", reason)
            .joinToString(" ")
        notify(context, 1002, "$businessName: reconnect WhatsApp", body, intent)
    }

    private fun notify(context: Context, id: Int, title: String, body: String, intent: Intent) {
        ensureAlertChannel(context)
        // The notification id doubles as the request code, so each alert kind keeps its own
        // PendingIntent and UPDATE_CURRENT refreshes its extras. IMMUTABLE is required for
        // PendingIntents on recent Android.
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setColor(context.getColor(R.color.ic_launcher_background))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception while posting is dropped.
        runCatching { context.getSystemService(NotificationManager::class.java)?.notify(id, notification) }
    }

    fun registerNetworkCallback(context: Context, onAvailable: () -> Unit): ConnectivityManager.NetworkCallback? {
        // Returns null when the service is missing or registration throws. The caller keeps the
        // returned callback to pass to unregisterNetworkCallback.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Runs onAvailable each time a default network becomes available; the network itself
            // is ignored.
            override fun onAvailable(network: Network) = onAvailable()
        }
        return runCatching { manager.registerDefaultNetworkCallback(callback); callback }.getOrNull()
    }

    fun unregisterNetworkCallback(context: Context, callback: ConnectivityManager.NetworkCallback?) {
        // A null callback, as returned by a failed registration, is ignored.
        callback ?: return
        runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) }
    }

    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // False with no service, no active network or no capabilities. Only the INTERNET
        // capability is checked, not whether the network was validated.
        val caps = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The newest build the server offers, only when it is newer than this one; null on any failure. */
    fun checkForUpdate(baseUrl: String): OwnerAppUpdateInfo? = runCatching {
        val conn = URL("${baseUrl.trimEnd('/')}/api/public/app-version?app=owner").openConnection() as HttpURLConnection
        try {
            configureHttp(conn, "GET")
            // A non-2xx reply makes inputStream throw, which runCatching turns into null.
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val code = json.optInt("versionCode", 0)
            // A missing versionCode reads as 0, so it never counts as newer. The finally block
            // still disconnects on this early return.
            if (code <= BuildConfig.VERSION_CODE) return@runCatching null
            OwnerAppUpdateInfo(code, json.optString("versionName"), json.optString("downloadUrl"))
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    fun configureHttp(conn: HttpURLConnection, method: String) {
        // Connecting waits up to 15 s and each read up to 20 s.
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        try {
            conn.requestMethod = method
        } catch (e: ProtocolException) {
            // The JVM's HttpURLConnection knows no PATCH; the server honours the override header.
            conn.requestMethod = "POST"
            conn.setRequestProperty("X-HTTP-Method-Override", method)
        }
    }

    /**
     * The JSON body of a 2xx or allowed status (an empty body reads as an empty object). Any other
     * status becomes an OwnerApiException with the server's error text and code.
     */
    fun parseJsonOrThrow(status: Int, text: String, contentType: String?, allowStatuses: Set<Int>): JSONObject {
        // A blank body becomes an empty object. Unparsable text, including a JSON array, becomes
        // null.
        val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
        val ok = status in 200..299 || status in allowStatuses
        // Checked before the status, so even a 2xx reply with a non-JSON body throws. "text/html;
        // charset=utf-8" is reported as "text/html", and a missing or blank type as "a non-JSON
        // reply".
        if (json == null) {
            val kind = contentType?.substringBefore(';')?.trim()?.ifBlank { null } ?: "a non-JSON reply"
            throw OwnerApiException(status, "Unexpected server response (HTTP $status, $kind).", null)
        }
        if (ok) return json
        // The message falls back from "error" to "message" to a generic line. A 404 with
        // {"message":"Not found"} throws with "Not found" and a null code.
        val message = json.optString("error").ifBlank { json.optString("message") }.ifBlank { "Request failed (HTTP $status)." }
        throw OwnerApiException(status, message, json.optString("code").ifBlank { null })
    }
}
