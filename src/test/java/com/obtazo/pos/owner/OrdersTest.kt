/*
 * UI tests of the order cards, each driven through a card test tag and checked against the
 * server's order row. Payment, channel status, kitchen, void, receipt printing and rider
 * assignment are each covered. The print test stores a printer config and recreates the activity
 * before signing in, so the app reads the stub printer's port.
 */
package com.obtazo.pos.owner

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrdersTest : OwnerTestBase() {
    private fun order(id: String) = OwnerStub.find("orders", id)

    @Test
    fun upiSettlesAnUnpaidOrderWithAReference() {
        signedIn()
        clickOn("order-ord-1001", "UPI")
        waitFor("Order settled via UPI.")
        assertEquals("paid", order("ord-1001").getString("status"))
        // Settling by UPI from the card must store a non-blank payment reference.
        assertTrue(order("ord-1001").getJSONArray("payments").getJSONObject(0).getString("reference").isNotBlank())
        waitFor("PAID", substring = true)
    }

    @Test
    fun channelOrderIsAcceptedThenReady() {
        signedIn()
        // Channel orders sit on queue-tagged cards, which are separate from the order-tagged
        // cards.
        clickOn("queue-ord-1004", "Accept")
        waitFor("Order marked accept.")
        waitFor("ACCEPTED", substring = true)
        clickOn("queue-ord-1004", "Ready")
        waitFor("Order marked ready.")
        assertEquals("ready", order("ord-1004").getString("channelStatus"))
    }

    @Test
    fun openOrderGoesToTheKitchen() {
        signedIn()
        clickOn("order-ord-1001", "Send to kitchen")
        waitFor("Sent KOT to Kitchen Display.")
        assertEquals("in_kitchen", order("ord-1001").getString("status"))
    }

    @Test
    fun voidWithAReason() {
        signedIn()
        clickOn("order-ord-1003", "Open")
        waitFor("1x Veg Thali")
        type("Void reason", "Customer left")
        click("Void order")
        waitFor("Order voided.")
        assertEquals("Customer left", order("ord-1003").getString("voidReason"))
        waitFor("VOIDED", substring = true)
    }

    @Test
    fun receiptReachesThePrinter() {
        val printer = PrinterConfig(tcpHost = "127.0.0.1", tcpPort = OwnerStub.printerPort)
        OwnerSessionVault(ApplicationProvider.getApplicationContext()).savePrinterConfig(printer)
        // Recreating the activity makes it start with the printer config just saved to the vault.
        rule.activityRule.scenario.recreate()
        signedIn()
        // The job count is taken before printing, because the printer stub writes one file per
        // job.
        val before = OwnerStub.printerJobs.list()?.size ?: 0
        clickOn("order-ord-1003", "Print receipt")
        waitFor("Printed #1003 to thermal printer.")
        // The job file can land after the success message, so the test waits for the count to
        // grow.
        rule.waitUntil(5_000) { (OwnerStub.printerJobs.list()?.size ?: 0) > before }
        // The newest job is taken to be the file with the greatest name.
        val job = OwnerStub.printerJobs.listFiles()!!.maxByOrNull { it.name }!!.readText()
        assertTrue(job.contains("Order #1003 (DELIVERY)"))
        assertTrue(job.contains("Customer: Priya Nair"))
    }

    @Test
    fun deliveryGetsTheChosenRiderAndRingsTheOthers() {
        signedIn()
        clickOn("order-ord-1003", "Assign rider")
        waitFor("Assign a rider to #1003")
        click("Chen Rao")
        waitFor("Assigned Chen Rao to delivery order.")
        assertEquals("rider-chen", order("ord-1003").getJSONObject("deliveryPartner").getString("id"))
        waitFor("Rider: Chen Rao")
        clickOn("order-ord-1003", "Ring riders")
        // The count of 3 comes from the stub's seeded riders.
        waitFor("Rang 3 nearby rider(s).")
    }
}
