/*
 * Pure parsing checks of OwnerPlatform.parseJsonOrThrow and the JSON-to-model extensions, run
 * under Robolectric so org.json is available. They pin which HTTP statuses are returned and which
 * are thrown. They also pin how missing, blank or wrapped fields fall back to defaults, and which
 * stock source wins when catalog and stock rows disagree.
 */
package com.obtazo.pos.owner

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OwnerParsingTest {
    /**
     * Runs the block and returns the OwnerApiException it throws. It fails the test if nothing is
     * thrown.
     */
    private fun failure(block: () -> Unit): OwnerApiException {
        try {
            block()
        } catch (e: OwnerApiException) {
            return e
        }
        fail("no OwnerApiException")
        // fail() returns normally as far as Kotlin's type checker knows, so this throw lets the
        // function compile with a non-null return type.
        throw AssertionError()
    }

    @Test
    fun parseJsonOrThrowKeepsAllowedStatusesAndRaisesServerErrors() {
        // A 204 with an empty body gives an empty JSON object, not an error.
        assertEquals(0, OwnerPlatform.parseJsonOrThrow(204, "", null, emptySet()).length())
        // A status listed as allowed (409 here) is parsed and returned even though it is not 2xx.
        assertTrue(OwnerPlatform.parseJsonOrThrow(409, """{"requiresBusinessChoice":true}""", "application/json", setOf(409))
            .getBoolean("requiresBusinessChoice"))
        // For a JSON error body, the "error" field becomes the message and "code" becomes the
        // exception code, along with the HTTP status.
        val e = failure { OwnerPlatform.parseJsonOrThrow(401, """{"error":"Nope","code":"invalid"}""", "application/json", emptySet()) }
        assertEquals(401, e.statusCode)
        assertEquals("Nope", e.message)
        assertEquals("invalid", e.code)
        // A non-JSON body gives a generic message naming the status and the media type, with
        // parameters such as charset dropped. No code is set.
        val html = failure { OwnerPlatform.parseJsonOrThrow(502, "<html>Bad gateway</html>", "text/html; charset=utf-8", emptySet()) }
        assertEquals("Unexpected server response (HTTP 502, text/html).", html.message)
        assertNull(html.code)
        // Even a 200 throws when the body does not parse as JSON.
        failure { OwnerPlatform.parseJsonOrThrow(200, "not json", null, emptySet()) }
    }

    @Test
    fun storeConfigFallsBackToDefaults() {
        // An empty object maps to exactly the default config.
        assertEquals(OwnerStoreConfig(), JSONObject().toStoreConfig())
        val bare = JSONObject("""{"orderFlow":{"modes":["takeaway"," ","delivery"],"defaultMode":"dine_in","useKitchen":false},
            "payments":{"methods":[],"upi":{"requireReference":true}},"locale":{"currency":"GHS"}}""").toStoreConfig()
        // The blank mode " " is dropped.
        assertEquals(listOf("takeaway", "delivery"), bare.orderModes)
        // "dine_in" is not among the remaining modes, so the first mode, "takeaway", becomes the
        // default.
        assertEquals("takeaway", bare.defaultOrderMode)
        // An empty methods list falls back to the default three methods rather than leaving none.
        assertEquals(listOf("cash", "upi", "card"), bare.paymentMethods)
        assertEquals(OwnerStoreConfig("GHS", listOf("takeaway", "delivery"), "takeaway", false, listOf("cash", "upi", "card"), true), bare)
        // The same settings nested under "settings" are unwrapped. A missing defaultMode and
        // missing methods give the same result as the bare form.
        val wrapped = """{"settings":{"orderFlow":{"modes":["takeaway","delivery"],"useKitchen":false},
            "payments":{"upi":{"requireReference":true}},"locale":{"currency":"GHS"}}}"""
        assertEquals(bare, JSONObject(wrapped).toStoreConfig())
    }

    @Test
    fun stockRowsWinOverTheItemsOwnCount() {
        // The category with a blank id is dropped. Item b has a blank categoryId, and item c has
        // none.
        val catalog = JSONObject("""{"categories":[{"id":"c1","name":"Drinks"},{"id":"","name":"Ghost"}],
            "items":[{"id":"a","categoryId":"c1","stock":9},{"id":"b","categoryId":"","onHand":4},{"id":"c","stock":1}],
            "stock":[{"itemId":"a","onHand":2},{"id":"c","quantity":3,"reorderLevel":null}]}""")
        val own = catalog.toCatalogSnapshot()
        // Item a's stock row (2) beats its own stock 9. Item b has no row and keeps onHand 4. Item
        // c's row is keyed by "id" and uses "quantity" 3, which beats its own 1.
        assertEquals(listOf(2.0, 4.0, 3.0), own.items.map { it.stockOnHand })
        assertEquals(listOf("Drinks"), own.categories.map { it.name })
        assertEquals("Drinks", own.items[0].categoryName)
        // An explicit null reorderLevel stays null rather than becoming 0.
        assertNull(own.items[2].reorderLevel)
        // A separately fetched stock object replaces the catalog's own stock rows. Item a takes
        // onHand 7 over quantity 1. Item c, absent from it, falls back to its own stock 1.
        val fetched = catalog.toCatalogSnapshot(JSONObject("""{"items":[{"itemId":"a","onHand":7,"quantity":1,"reorderLevel":2}]}"""))
        assertEquals(listOf(7.0, 4.0, 1.0), fetched.items.map { it.stockOnHand })
        assertEquals(2.0, fetched.items[0].reorderLevel!!, 0.0)
    }

    @Test
    fun tablesAndOrdersFallBack() {
        // The first group has no tables. Table t1 has no name or seats, and the table with a blank
        // id must be dropped.
        val tables = JSONArray("""[{"name":"Roof"},{"tables":[{"id":"t1","activeOrder":{"id":"o9"},"totalMinor":500},{"id":""},{"id":"t3","orderId":"o1","orderNo":"12"}]}]""")
            .toFloorTables()
        assertEquals(listOf("t1", "t3"), tables.map { it.id })
        // A group without a name becomes "Main Floor". The name comes from the upper-cased id,
        // seats default to 4, and the order id comes from activeOrder.
        assertEquals(OwnerFloorTable("t1", "Main Floor", "T1", 4, "o9", null, 500), tables[0])
        assertEquals("T3", tables[1].name)
        // Order o1 has both customerSnapshot and attributes. Order o2's customer is a plain
        // string, so its name must come from attributes.
        val orders = JSONArray("""[{"id":"o1","customerSnapshot":{"name":"Snap"},"attributes":{"customerPhone":"99"},
            "deliveryPartner":{"name":"Arun"},"lines":[{"quantity":0.5}]},{"id":"o2","customer":"text","attributes":{"customerName":"Attr"}}]""")
            .toOrders()
        assertEquals(listOf("Snap", "Attr"), orders.map { it.customerName })
        assertEquals("99", orders[0].customerPhone)
        assertEquals("Arun", orders[0].partnerName)
        // A line with no name gets "Item", and the fractional quantity is kept.
        assertEquals(OwnerOrderLine("Item", 0.5, null), orders[0].lines.single())
        assertEquals(listOf("counter", "counter"), orders.map { it.mode })
        // A missing mode becomes "counter" and a missing order number shows "—".
        assertEquals("—", orders[1].orderNo)
    }
}
