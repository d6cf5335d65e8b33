package com.obtazo.pos.owner

import org.junit.Assert.assertEquals
import org.junit.Test

class RegisterTablesTest : OwnerTestBase() {
    /**
     * Takes the last row of the orders array as the newest order.
     */
    private fun newest() = OwnerStub.business().getJSONArray("orders").let { it.getJSONObject(it.length() - 1) }

    @Test
    fun cartStartedAsSettledTakeawayWithACustomer() {
        signedIn()
        click("Register")
        click("Start order")
        // Starting with an empty cart must be refused with this message.
        waitFor("Add at least one item to start an order.")
        clickOn("item-item-coffee", "Add")
        clickOn("item-item-lime", "Add")
        // Coffee at 6000 minor plus lime gives 14000, so lime is 8000.
        waitFor("Cart: 2 items · ${formatPosMoney("INR", 14000)}")
        click("takeaway")
        type("Customer name", "Dev Iyer")
        type("Customer phone", "9844444444")
        // Choosing settle before start makes the order stored as paid.
        click("Settle CASH")
        click("Start order")
        waitFor("Order #1005 started")
        val order = newest()
        assertEquals("paid", order.getString("status"))
        assertEquals("Dev Iyer", order.getJSONObject("customer").getString("name"))
        // The stored customerId must match an existing customer row.
        assertEquals(order.getString("customerId"), OwnerStub.find("customers", order.getString("customerId")).getString("id"))
        click("Done")
        waitGone("Order #1005 started")
        waitFor("Cart: 0 items", substring = true)
    }

    @Test
    fun aNameWithABlankPhoneFindsTheKnownCustomer() {
        val api = OwnerApi(OwnerStub.url)
        api.signInPassword("owner@greenleaf.test", "leaf-pass", null)
        val line = OwnerCartLine(api.catalog("out-main").items.first(), 1)
        // Goes straight through OwnerApi without the UI. A blank phone with a known name must
        // reuse the customer found by that name.
        api.createAndStartOrder("out-main", "takeaway", null, "Priya Nair", "", null, null, listOf(line), false, null)
        assertEquals("cust-priya", newest().getString("customerId"))
    }

    @Test
    fun dineInAtAFreeTableOccupiesIt() {
        signedIn()
        click("Tables")
        // Starting from a free table's card should tie the new order to that table.
        clickOn("table-tbl-2", "Start Order")
        clickOn("item-item-dosa", "Add")
        click("Start order")
        waitFor("Order #1005 started")
        assertEquals("tbl-2", newest().getString("tableId"))
        click("Done")
        click("Tables")
        waitFor("OCCUPIED · #1005", substring = true)
    }

    @Test
    fun freeingAnOccupiedTableAfterConfirming() {
        signedIn()
        click("Tables")
        waitFor("OCCUPIED · #1001", substring = true)
        clickOn("table-tbl-1", "Free")
        // Freeing an occupied table needs a second press in a confirmation step.
        click("Free table")
        waitFor("Table marked available.")
        waitFor("AVAILABLE · 4 Seats")
    }
}
