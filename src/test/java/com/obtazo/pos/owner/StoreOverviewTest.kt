/*
 * Checks the store overview's daily figures, outlet switching, new-order notifications, recovery
 * once the network returns, and the update offer, all through the UI with the stub server
 * supplying data. Stub calls seed server-side changes such as a channel order or a newer app
 * version, and a refresh or recreation makes the app fetch them. Robolectric shadows of the
 * notification, connectivity and activity-start services let the tests inspect the effects.
 */
package com.obtazo.pos.owner

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StoreOverviewTest : OwnerTestBase() {
    @Test
    fun todaysFiguresFollowTheOutlet() {
        signedIn()
        // Expected amounts are built with formatPosMoney, so the strings do not hard-code currency
        // formatting.
        waitFor("Orders 4 · Gross ${formatPosMoney("INR", 84050)}")
        waitFor("Open 3 · Due ${formatPosMoney("INR", 72050)}")
        waitFor("Low stock 1")
        click("Indiranagar")
        waitFor("Orders 0 · Gross ${formatPosMoney("INR", 0)}")
        // Order #1004 belongs to the main outlet and must not appear in the Indiranagar view.
        waitGone("#1004", substring = true)
    }

    @Test
    fun aNewChannelOrderRaisesOneAlertOnRefreshEvenAfterAnEmptyQueue() {
        signedIn()
        val notifications = shadowOf(rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Nothing is posted at sign-in, so the later single() proves that exactly one alert came
        // from the refresh.
        assertEquals(0, notifications.allNotifications.size)
        OwnerStub.call(
            "POST", "/stub/channel-order",
            JSONObject().put("outletId", "out-main").put("attributes", JSONObject().put("customerName", "Nia"))
                .put("lines", JSONArray().put(JSONObject().put("itemId", "item-coffee").put("quantity", 1))),
        )
        click("Refresh")
        waitFor("Orders 5", substring = true)
        val alert = notifications.allNotifications.single()
        assertEquals("1 new incoming order", shadowOf(alert).contentTitle)
        // The text joins order number, customer name and total; 6000 is the single coffee line's
        // total.
        assertEquals("#1005 · Nia · ${formatPosMoney("INR", 6000)}", shadowOf(alert).contentText)
        // An outlet whose incoming queue was empty alerts on its first channel order too.
        rule.activity.getSystemService(NotificationManager::class.java)!!.cancelAll()
        click("Indiranagar")
        waitFor("Orders 0", substring = true)
        OwnerStub.call(
            "POST", "/stub/channel-order",
            JSONObject().put("outletId", "out-east").put("lines", JSONArray().put(JSONObject().put("itemId", "item-coffee").put("quantity", 1))),
        )
        click("Refresh")
        waitFor("Orders 1", substring = true)
        assertEquals("1 new incoming order", shadowOf(notifications.allNotifications.single()).contentTitle)
    }

    @Test
    fun theNetworkComingBackRefreshesAfterAnError() {
        signedIn()
        click("Riders")
        // An invalid earning value puts the screen into an error state for the network callback to
        // clear.
        clickOn("rider-rider-arun", "Earning")
        type("Earning per delivery", "x")
        click("Save")
        waitFor("Enter a valid earning amount.")
        val manager = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // Calling onAvailable on every registered callback simulates reconnection, and the error
        // disappearing shows the app refreshed.
        rule.runOnUiThread { shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) } }
        waitGone("Enter a valid earning amount.")
    }

    @Test
    fun aNewerBuildIsOfferedWithItsDownload() {
        signedIn()
        OwnerStub.call(
            "POST", "/stub/app-version",
            JSONObject().put("versionCode", 8).put("versionName", "1.7.0").put("downloadUrl", "http://127.0.0.1/owner-1.7.0.apk"),
        )
        // Recreating the activity makes the app check the version again, picking up the stubbed
        // version 8.
        rule.activityRule.scenario.recreate()
        waitFor("Update 1.7.0 is available.")
        click("Download update")
        // The shadow records the started intent instead of launching it, so its action and URL can
        // be checked.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/owner-1.7.0.apk", intent.dataString)
    }
}
