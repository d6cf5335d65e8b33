/*
 * Turns JSON payloads into the owner-side model objects. Every converter is an extension on
 * JSONObject or on a nullable JSONArray, and reads with org.json's opt getters, so missing or
 * mistyped keys become fixed defaults instead of exceptions. The array converters return an empty
 * list for a null array and skip entries that are not objects. Optional text fields turn blank
 * into null, and several fields try alternate keys in a fixed order. No state is shared between
 * calls; the private toStringList at the end builds every roles, mode and method list.
 */
package com.obtazo.pos.owner

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the current business and user from their own objects, and the switchable businesses from a
 * separate array. A missing business or user object leaves each of its fields null and its roles
 * empty.
 */
fun JSONObject.toSessionInfo(): OwnerSessionInfo {
    val business = optJSONObject("business")
    val user = optJSONObject("user")
    val businessesJson = optJSONArray("businesses")
    val businesses = buildList {
        if (businessesJson != null) {
            for (i in 0 until businessesJson.length()) {
                val b = businessesJson.optJSONObject(i) ?: continue
                // A business choice is keyed by its slug, falling back to its id. If both are
                // blank the choice is still added, with an empty id.
                val slug = b.optString("slug").ifBlank { b.optString("id") }
                add(
                    OwnerBusinessChoice(
                        id = slug,
                        name = b.optString("name", "Store"),
                        roles = b.optJSONArray("roles").toStringList(),
                    ),
                )
            }
        }
    }
    // The chain "?.optString ... orEmpty().ifBlank { null }" maps a missing object, a missing key
    // and a blank value all to null.
    return OwnerSessionInfo(
        businessId = business?.optString("id").orEmpty().ifBlank { null },
        businessSlug = business?.optString("slug").orEmpty().ifBlank { null },
        businessName = business?.optString("name").orEmpty().ifBlank { null },
        userId = user?.optString("id").orEmpty().ifBlank { null },
        userName = user?.optString("name").orEmpty().ifBlank { null },
        roles = user?.optJSONArray("roles").toStringList(),
        businesses = businesses,
    )
}

/**
 * Outlets are kept even when their id is blank. Only name has a non-null default; code, phone and
 * city become null when blank.
 */
fun JSONArray?.toOutlets(): List<OwnerOutlet> = buildList {
    if (this@toOutlets == null) return@buildList
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        add(
            OwnerOutlet(
                id = o.optString("id"),
                name = o.optString("name", "Main Store"),
                code = o.optString("code").ifBlank { null },
                phone = o.optString("phone").ifBlank { null },
                city = o.optString("city").ifBlank { null },
            ),
        )
    }
}

/**
 * Currency is never read from the JSON; it is whatever the caller passes, with INR as the default.
 */
fun JSONObject.toTodayKpi(currency: String = "INR"): OwnerTodayKpi {
    val totals = optJSONObject("totals") ?: JSONObject()
    val open = optJSONObject("openOrders") ?: JSONObject()
    // Each nested optInt or optLong prefers the first key and uses the inner key only when the
    // first is missing or not numeric. For example, totals {"count": 7} gives totalOrders 7, while
    // {"orders": 5, "count": 7} gives 5. The lowStock value is read from the top level, not from
    // totals.
    return OwnerTodayKpi(
        totalOrders = totals.optInt("orders", totals.optInt("count", 0)),
        grossMinor = totals.optLong("totalMinor", totals.optLong("grossMinor", 0L)),
        paidMinor = totals.optLong("netMinor", totals.optLong("paidMinor", 0L)),
        openCount = open.optInt("count", 0),
        openDueMinor = open.optLong("total", 0L),
        lowStock = optInt("lowStock", 0),
        currency = currency,
    )
}

fun JSONObject.toStoreConfig(): OwnerStoreConfig {
    // Accepts either a payload wrapped in "settings" or the settings object itself.
    val settings = optJSONObject("settings") ?: this
    val locale = settings.optJSONObject("locale")
    val orderFlow = settings.optJSONObject("orderFlow")
    val payments = settings.optJSONObject("payments")
    val upi = payments?.optJSONObject("upi")
    val currency = locale?.optString("currency").orEmpty().ifBlank { "INR" }
    // toStringList drops blank entries, so an empty or all-blank modes array falls back to the
    // four built-in modes. This also guarantees that modes.first() below has an element.
    val modes = orderFlow?.optJSONArray("modes").toStringList()
        .ifEmpty { listOf("counter", "takeaway", "dine_in", "delivery") }
    // The default mode must be one of the listed modes. For example, defaultMode "delivery" with
    // modes ["counter","takeaway"] resolves to "counter".
    val default = orderFlow?.optString("defaultMode").orEmpty().ifBlank { modes.first() }.let {
        if (it in modes) it else modes.first()
    }
    val methods = payments?.optJSONArray("methods").toStringList()
        .ifEmpty { listOf("cash", "upi", "card") }
    return OwnerStoreConfig(
        currency = currency,
        orderModes = modes,
        defaultOrderMode = default,
        useKitchen = orderFlow?.optBoolean("useKitchen", true) ?: true,
        paymentMethods = methods,
        upiRequireReference = upi?.optBoolean("requireReference", false) ?: false,
    )
}

/**
 * Joins three sources: the categories, which supply a name per category id; a stock array, which
 * supplies on-hand and reorder values per item id; and the items themselves.
 */
fun JSONObject.toCatalogSnapshot(stockJson: JSONObject? = null): OwnerCatalogSnapshot {
    val categoriesJson = optJSONArray("categories")
    val categoryById = linkedMapOf<String, String>()
    val categories = buildList {
        if (categoriesJson != null) {
            for (i in 0 until categoriesJson.length()) {
                val c = categoriesJson.optJSONObject(i) ?: continue
                val id = c.optString("id")
                val name = c.optString("name", "Category")
                // Categories with a blank id are skipped, so items pointing at them get a null
                // categoryName. With a duplicate id, both entries are listed, but the later name
                // wins in the lookup map.
                if (id.isNotBlank()) {
                    categoryById[id] = name
                    add(
                        OwnerCatalogCategory(
                            id = id,
                            name = name,
                            color = c.optString("color").ifBlank { null },
                            active = c.optBoolean("active", true),
                        ),
                    )
                }
            }
        }
    }

    data class StockHit(val onHand: Double, val reorderLevel: Double?)
    val stockById = buildMap<String, StockHit> {
        /**
         * Stock rows come from stockJson's "items" array. If stockJson is null or lacks that
         * array, the catalog's own "stock" array is used instead.
         */
        val stockArr = stockJson?.optJSONArray("items") ?: this@toCatalogSnapshot.optJSONArray("stock")
        if (stockArr == null) return@buildMap
        for (i in 0 until stockArr.length()) {
            val row = stockArr.optJSONObject(i) ?: continue
            // A row is keyed by itemId, falling back to id. Rows with neither are ignored, and a
            // later row with the same key replaces an earlier one.
            val itemId = row.optString("itemId").ifBlank { row.optString("id") }
            if (itemId.isBlank()) continue
            val onHand = when {
                // The presence of the "onHand" key alone selects it over "quantity", even when its
                // value is not numeric, in which case 0.0 is used.
                row.has("onHand") -> row.optDouble("onHand", 0.0)
                else -> row.optDouble("quantity", 0.0)
            }
            val reorder = when {
                // A reorderLevel that is missing or JSON null stays null, rather than a number.
                row.has("reorderLevel") && !row.isNull("reorderLevel") -> row.optDouble("reorderLevel")
                else -> null
            }
            put(itemId, StockHit(onHand, reorder))
        }
    }

    val itemsJson = optJSONArray("items")
    val items = buildList {
        if (itemsJson == null) return@buildList
        for (i in 0 until itemsJson.length()) {
            val it = itemsJson.optJSONObject(i) ?: continue
            val id = it.optString("id")
            if (id.isBlank()) continue
            val categoryId = it.optString("categoryId").ifBlank { null }
            // Stock from the stock map wins over the item's own fields. For example, an item with
            // "stock": 3 and a stock row onHand 8 gets 8. Without a row, it uses 3, then "onHand",
            // then null. The reorderLevel only ever comes from the stock map.
            val stockHit = stockById[id]
            val fallbackOnHand = when {
                it.has("stock") && !it.isNull("stock") -> it.optDouble("stock")
                it.has("onHand") && !it.isNull("onHand") -> it.optDouble("onHand")
                else -> null
            }
            add(
                OwnerCatalogItem(
                    id = id,
                    categoryId = categoryId,
                    categoryName = categoryId?.let { categoryById[it] },
                    name = it.optString("name", "Item"),
                    sku = it.optString("sku").ifBlank { null },
                    unit = it.optString("unit", "pc").ifBlank { "pc" },
                    priceMinor = it.optLong("priceMinor", 0L),
                    taxRateBp = it.optInt("taxRateBp", 0),
                    taxInclusive = it.optBoolean("taxInclusive", false),
                    trackStock = it.optBoolean("trackStock", false),
                    available = it.optBoolean("available", true),
                    stockOnHand = stockHit?.onHand ?: fallbackOnHand,
                    reorderLevel = stockHit?.reorderLevel,
                ),
            )
        }
    }
    return OwnerCatalogSnapshot(categories = categories, items = items)
}

/**
 * Flattens floors into one list of tables, each tagged with its floor's name. Floors without a
 * "tables" array, and tables with a blank id, contribute nothing.
 */
fun JSONArray?.toFloorTables(): List<OwnerFloorTable> = buildList {
    if (this@toFloorTables == null) return@buildList
    for (f in 0 until length()) {
        val floor = optJSONObject(f) ?: continue
        val floorName = floor.optString("name", "Main Floor")
        val tables = floor.optJSONArray("tables") ?: continue
        for (t in 0 until tables.length()) {
            val tbl = tables.optJSONObject(t) ?: continue
            val id = tbl.optString("id")
            if (id.isBlank()) continue
            add(
                OwnerFloorTable(
                    id = id,
                    floorName = floorName,
                    name = tbl.optString("name", "T${t + 1}"),
                    seats = tbl.optInt("seats", 4),
                    activeOrderId = tbl.optString("orderId").ifBlank {
                        // The active order id is resolved from orderId, then activeOrderId, then
                        // activeOrder.id; if all are blank it is null.
                        tbl.optString("activeOrderId").ifBlank {
                            tbl.optJSONObject("activeOrder")?.optString("id")?.ifBlank { null }
                        }
                    },
                    activeOrderNo = tbl.optString("orderNo").ifBlank { null },
                    activeTotalMinor = tbl.optLong("totalMinor", 0L),
                ),
            )
        }
    }
}

/**
 * Wraps the object in a one-element array so that a single order is parsed by exactly the same
 * rules as a list. The element is a non-null object, so toOrders yields one entry and first() has
 * something to return.
 */
fun JSONObject.toSingleOrder(): OwnerOrderItem {
    val arr = JSONArray().put(this)
    return arr.toOrders().first()
}

fun JSONArray?.toOrders(): List<OwnerOrderItem> = buildList {
    if (this@toOrders == null) return@buildList
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        // Customer details may sit under "customer" or "customerSnapshot". The first of these
        // present is used.
        val customerSnap = o.optJSONObject("customer") ?: o.optJSONObject("customerSnapshot")
        val attrs = o.optJSONObject("attributes")
        val linesJson = o.optJSONArray("lines")
        add(
            OwnerOrderItem(
                id = o.optString("id"),
                orderNo = o.optString("orderNo", "—"),
                mode = o.optString("mode", "counter"),
                status = o.optString("status", "open"),
                channel = o.optString("channel").ifBlank { null },
                channelStatus = o.optString("channelStatus").ifBlank { null },
                customerName = o.optString("customerName").ifBlank {
                    // The name comes from the top-level field, then the customer object, then
                    // "attributes", ending in null. Phone below follows the same order.
                    customerSnap?.optString("name").orEmpty().ifBlank {
                        attrs?.optString("customerName").orEmpty().ifBlank { null }
                    }
                },
                customerPhone = o.optString("customerPhone").ifBlank {
                    customerSnap?.optString("phone").orEmpty().ifBlank {
                        attrs?.optString("customerPhone").orEmpty().ifBlank { null }
                    }
                },
                totalMinor = o.optLong("totalMinor", 0L),
                paidMinor = o.optLong("paidMinor", 0L),
                currency = o.optString("currency", "INR"),
                partnerName = o.optJSONObject("deliveryPartner")
                    ?.optString("name")
                    ?.ifBlank { null },
                createdAt = o.optString("createdAt"),
                lines = buildList {
                    // Lines that are not objects are skipped. A line without a quantity counts as
                    // 1.0.
                    if (linesJson != null) {
                        for (l in 0 until linesJson.length()) {
                            val line = linesJson.optJSONObject(l) ?: continue
                            add(
                                OwnerOrderLine(
                                    name = line.optString("name", "Item"),
                                    quantity = line.optDouble("quantity", 1.0),
                                    note = line.optString("note").ifBlank { null },
                                ),
                            )
                        }
                    }
                },
            ),
        )
    }
}

/**
 * Unlike orders, partners carry fixed defaults for type and provider, and count as on duty and
 * active unless the JSON says otherwise.
 */
fun JSONArray?.toDeliveryPartners(): List<OwnerDeliveryPartner> = buildList {
    if (this@toDeliveryPartners == null) return@buildList
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        add(
            OwnerDeliveryPartner(
                id = o.optString("id"),
                outletId = o.optString("outletId").ifBlank { null },
                outletName = o.optString("outletName").ifBlank { null },
                name = o.optString("name", "Rider"),
                partnerType = o.optString("partnerType", "in_house_rider"),
                provider = o.optString("provider", "own_fleet"),
                phone = o.optString("phone").ifBlank { null },
                vehicleType = o.optString("vehicleType").ifBlank { null },
                vehicleNumber = o.optString("vehicleNumber").ifBlank { null },
                onDuty = o.optBoolean("onDuty", true),
                active = o.optBoolean("active", true),
                sharedAcrossStores = o.optBoolean("sharedAcrossStores", false),
                hasPin = o.optBoolean("hasPin", false),
            ),
        )
    }
}

/**
 * A missing orgCode or storeName becomes an empty string, not null. The pickup radius defaults to
 * 10.0 km.
 */
fun JSONObject.toSharingSettings(): OwnerSharingSettings =
    OwnerSharingSettings(
        orgCode = optString("orgCode"),
        storeName = optString("storeName"),
        shareRidersGlobally = optBoolean("shareRidersGlobally", false),
        acceptSharedRiders = optBoolean("acceptSharedRiders", false),
        sharedPickupRadiusKm = optDouble("sharedPickupRadiusKm", 10.0),
        defaultSharedEarningMinor = optLong("defaultSharedEarningMinor", 0L),
    )

/**
 * org.json's optString returns the text "null" for a JSON null value, so that text is treated as
 * absent along with blank strings.
 */
fun JSONObject.toWhatsAppStatus(): OwnerWhatsAppStatus =
    OwnerWhatsAppStatus(
        status = optString("status", "disconnected"),
        phone = optString("phone").ifBlank { null }.takeUnless { it == "null" },
        pushName = optString("pushName").ifBlank { null }.takeUnless { it == "null" },
        qrDataUrl = optString("qrDataUrl").ifBlank { null }.takeUnless { it == "null" },
        lastError = optString("lastError").ifBlank { null }.takeUnless { it == "null" },
        wasConnected = optBoolean("wasConnected", false),
        reconnectRequired = optBoolean("reconnectRequired", false),
        lastConnectedPhone = optString("lastConnectedPhone").ifBlank { null }.takeUnless { it == "null" },
        disconnectedAt = optString("disconnectedAt").ifBlank { null }.takeUnless { it == "null" },
        disconnectReason = optString("disconnectReason").ifBlank { null }.takeUnless { it == "null" },
    )

/**
 * Optional fields here drop both blank values and the literal text "null". The id, event, title
 * and createdAt fields stay as plain strings, which are empty when missing.
 */
fun JSONArray?.toInboxItems(): List<OwnerInboxItem> = buildList {
    if (this@toInboxItems == null) return@buildList
    for (i in 0 until length()) {
        val o = optJSONObject(i) ?: continue
        add(
            OwnerInboxItem(
                id = o.optString("id"),
                event = o.optString("event"),
                title = o.optString("title"),
                body = o.optString("body").ifBlank { null }.takeUnless { it == "null" },
                link = o.optString("link").ifBlank { null }.takeUnless { it == "null" },
                createdAt = o.optString("createdAt"),
                readAt = o.optString("readAt").ifBlank { null }.takeUnless { it == "null" },
            ),
        )
    }
}

/**
 * Entries are read with optString, so numbers or booleans in the array are kept as their text.
 * Null, blank and empty-string entries are dropped.
 */
private fun JSONArray?.toStringList(): List<String> = buildList {
    if (this@toStringList == null) return@buildList
    for (i in 0 until length()) {
        val s = optString(i)
        if (s.isNotBlank()) add(s)
    }
}
