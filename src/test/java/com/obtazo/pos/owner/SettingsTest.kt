/*
 * UI tests of the Settings screen: thermal printer setup, test print and cash drawer through the
 * printer stub, and WhatsApp linking. They also check the alert for a dropped link. Printer checks
 * count job files before acting and wait for new ones. WhatsApp state is changed through stub
 * control calls, then shown after a refresh or a notification.
 */
package com.obtazo.pos.owner

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : OwnerTestBase() {
    private fun settings() {
        signedIn()
        click("Settings")
        waitFor("Thermal printer")
    }

    /**
     * The file with the greatest name is taken as the newest job.
     */
    private fun lastJob() = OwnerStub.printerJobs.listFiles()!!.maxByOrNull { it.name }!!.readBytes()

    /**
     * Waits up to 5 s for the job count to exceed the given count.
     */
    private fun jobsAfter(count: Int) =
        rule.waitUntil(5_000) { (OwnerStub.printerJobs.list()?.size ?: 0) > count }

    @Test
    fun printerSettingsAreKeptAcrossLaunches() {
        settings()
        // No printers are paired under Robolectric, so the Bluetooth search reports none.
        click("Bluetooth")
        click("Find paired printers")
        waitFor("No paired Bluetooth printers found.")
        click("Network (TCP)")
        type("Printer host", "127.0.0.1")
        type("Printer port", "${OwnerStub.printerPort}")
        type("Paper width (columns)", "48")
        click("Save printer")
        waitFor("Thermal printer settings saved.")
        // Recreating the activity checks that the settings were stored, not just held on screen.
        rule.activityRule.scenario.recreate()
        // Only host, port and width are set. Every other field must keep its default.
        val expected = PrinterConfig(tcpHost = "127.0.0.1", tcpPort = OwnerStub.printerPort, paperWidthCols = 48)
        assertEquals(expected, OwnerSessionVault(ApplicationProvider.getApplicationContext()).readPrinterConfig())
        click("Settings")
        waitFor("48")
    }

    @Test
    fun testPrintAndDrawerReachThePrinter() {
        settings()
        click("Test print")
        // A test print with no host is refused before any job is sent.
        waitFor("Enter the thermal printer IP address first.")
        type("Printer host", "127.0.0.1")
        type("Printer port", "${OwnerStub.printerPort}")
        click("Save printer")
        // The count is taken after saving, so only jobs from the next action are counted.
        val before = OwnerStub.printerJobs.list()?.size ?: 0
        click("Test print")
        waitFor("Test receipt printed.")
        jobsAfter(before)
        assertTrue(String(lastJob()).contains("Order #TEST-01 (COUNTER)"))
        click("Open drawer")
        waitFor("Cash drawer pulse sent.")
        // The drawer pulse is a separate job, so the count must pass before + 1.
        jobsAfter(before + 1)
        // The drawer job must contain only the drawer bytes, with no receipt around them.
        assertArrayEquals(EscPosPrinter.cashDrawerBytes(), lastJob())
    }

    @Test
    fun connectShowsTheQrThenTheLinkedPhone() {
        settings()
        waitFor("Not linked (disconnected).")
        click("Connect WhatsApp")
        // The QR image is found by its content description, since it has no text.
        rule.waitUntil(15_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("WhatsApp QR code")).fetchSemanticsNodes().isNotEmpty()
        }
        // The stub acts as if a phone scanned the QR. The screen shows it only after a refresh.
        OwnerStub.call("POST", "/stub/whatsapp/scan", JSONObject().put("phone", "+919800000001"))
        click("Refresh status")
        waitFor("Linked: +919800000001")
    }

    @Test
    fun aDropAlertsOnceAndItsNotificationOpensTheReconnectDialog() {
        // An empty scan links the stub before sign-in, so the later drop follows a live link.
        OwnerStub.call("POST", "/stub/whatsapp/scan", JSONObject())
        signedIn()
        OwnerStub.call("POST", "/stub/whatsapp/drop", JSONObject().put("reason", "Phone logged out"))
        val notifications = shadowOf(rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Idling 30 s of main-looper time lets the app's background checks see the drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        // A second idle and a short real wait give any repeat alert time to appear. single() then
        // demands exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(1_000)
        rule.waitForIdle()
        val alert = notifications.allNotifications.single()
        assertEquals("Green Leaf Cafe: reconnect WhatsApp", shadowOf(alert).contentTitle)
        // The intent stored in the notification's PendingIntent is read back.
        val intent = shadowOf(alert.contentIntent).savedIntent
        // Delivering it as a new intent to the running activity must open the reconnect dialog
        // with the drop reason.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        waitFor("Reconnect WhatsApp")
        waitFor("Disconnected: Phone logged out")
    }
}
