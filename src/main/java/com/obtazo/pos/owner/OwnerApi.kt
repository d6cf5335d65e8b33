/*
 * Wraps the Owner REST API in blocking calls, each going through rawRequest. rawRequest opens one
 * HttpURLConnection, sends the WebView's cookies plus this client's own session and account
 * tokens, and returns the status with the parsed JSON body. The two token fields are read on every
 * request and rewritten by extractCookies from any Set-Cookie header, so a successful sign-in sets
 * the identity for later calls and signOut clears it. Sign-in and OTP requests first fetch and
 * answer a bot challenge, retrying once on a 403. Several secondary fetches swallow failures and
 * fall back to defaults or null.
 */
package com.obtazo.pos.owner

import android.net.Uri
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synchronous Android-side HTTP client for the Owner REST API.
 *
 * Network calls block; callers must invoke from a background thread or coroutine.
 *
 * Cookies are tracked manually + (best effort) CookieManager: Set-Cookie headers are retained so the
 * next request includes them.
 */
class OwnerApi(
    baseUrl: String,
) {
    /**
     * Sent both as a Bearer Authorization header and as the pos_session cookie; extractCookies
     * sets it and signOut clears it. Volatile so that a write made on one thread is seen by a
     * request running on another.
     */
    @Volatile var sessionToken: String? = null
    /**
     * Sent only as the pos_account cookie, never as a header; updated and cleared the same way as
     * sessionToken.
     */
    @Volatile var accountToken: String? = null

    /**
     * Trailing slashes are stripped so paths, which all start with '/', join without a double
     * slash, e.g. "base/" plus "/api/session" gives "base/api/session".
     */
    private val baseUrl: String = baseUrl.trimEnd('/')

    /** Attach a fresh anti-bot challenge (token + answer) to [body]. */
    private fun attachBotChallenge(body: JSONObject) {
        // Any exception here is swallowed, so the body simply goes out without challenge fields.
        try {
            val (status, json) = rawRequest("/api/public/bot-challenge", "GET", allowStatuses = setOf(200))
            if (status == 200) {
                val token = json.optString("token", "")
                val prompt = json.optString("prompt", "")
                // A missing minDelayMs defaults to 400, and the value is then clamped to 420–1200
                // ms, so 400 becomes 420 and 5000 becomes 1200.
                val minDelay = json.optLong("minDelayMs", 400L).coerceIn(420L, 1200L)
                // Without a token nothing is attached at all.
                if (token.isNotBlank()) {
                    body.put("botToken", token)
                    // Takes the first "number operator number" in the prompt, e.g. "What is 7 +
                    // 5?" gives the groups 7, + and 5. Only addition and subtraction are
                    // recognised; any other prompt leaves botAnswer unset while botToken is still
                    // sent.
                    val m = Regex("""(\d+)\s*([+-])\s*(\d+)""").find(prompt)
                    if (m != null) {
                        // Digits too long for an Int fall back to 0 rather than failing.
                        val a = m.groupValues[1].toIntOrNull() ?: 0
                        val op = m.groupValues[2]
                        val b = m.groupValues[3].toIntOrNull() ?: 0
                        // Subtraction can go negative, e.g. 7 - 12 gives -5, which is sent as
                        // "-5".
                        val answer = if (op == "-") a - b else a + b
                        // Wait out the challenge's minimum delay before answering.
                        Thread.sleep(80 + minDelay)
                        // The answer goes in as a string after a total sleep of 500–1280 ms, which
                        // blocks the calling thread.
                        body.put("botAnswer", answer.toString())
                    }
                }
            }
        } catch (e: Exception) {
            // Challenge fetch failure should not block sign-in.
        }
    }

    /** Sign-in / OTP-request with transparent single retry on a bot-challenge 403. */
    private fun postWithBotRetry(path: String, body: JSONObject, allowStatus: Set<Int>): Pair<Int, JSONObject> {
        // put overwrites the same keys, so the retry below reuses this body with fresh challenge
        // values.
        attachBotChallenge(body)
        return try {
            rawRequest(path, "POST", body, allowStatuses = allowStatus)
        } catch (e: OwnerApiException) {
            // Only a 403 triggers a retry. Any other failure, and any failure of the second
            // attempt, propagates to the caller.
            if (e.statusCode != 403) throw e
            // Bot challenge might be expired or wrong; fetch a fresh one and retry once.
            attachBotChallenge(body)
            rawRequest(path, "POST", body, allowStatuses = allowStatus)
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    fun signInPassword(login: String, password: String, businessId: String?): OwnerAuthOutcome {
        // The login is trimmed but the password is not, so leading or trailing spaces remain part
        // of the password.
        val body = JSONObject().put("login", login.trim()).put("password", password)
        // Business ids are trimmed and lowercased, e.g. " Cafe-One " becomes "cafe-one". A null or
        // blank id is left out of the body.
        if (!businessId.isNullOrBlank()) body.put("businessId", businessId.trim().lowercase())
        // 409 is allowed so that a business-choice response arrives as data instead of an error.
        val (status, json) = postWithBotRetry("/api/auth/sign-in", body, setOf(200, 409))
        // A 409 without requiresBusinessChoice falls through to the checks below and ends as
        // TwoStepRequired or SignedIn, just like a 200.
        if (status == 409 && json.optBoolean("requiresBusinessChoice")) {
            val arr = json.optJSONArray("businesses")
            val choices = mutableListOf<OwnerBusinessChoice>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped; a missing id or name becomes an
                    // empty string through optString.
                    val obj = arr.optJSONObject(i) ?: continue
                    choices.add(OwnerBusinessChoice(id = obj.optString("id"), name = obj.optString("name")))
                }
            }
            return OwnerAuthOutcome.MultipleBusinesses(choices)
        }
        // Two-step is checked before the business object, so a response carrying both yields
        // TwoStepRequired and the business is ignored.
        return if (json.optBoolean("requiresVerification")) {
            OwnerAuthOutcome.TwoStepRequired(
                challengeToken = json.optString("challengeToken"),
                channel = json.optString("channel", "email"),
                maskedTarget = json.optString("maskedTarget"),
            )
        } else {
            val biz = json.optJSONObject("business")
            // Both values are null when the response has no business object.
            OwnerAuthOutcome.SignedIn(biz?.optString("id"), biz?.optString("name"))
        }
    }

    fun verifyTwoStep(challengeToken: String, code: String): OwnerAuthOutcome.SignedIn {
        val body = JSONObject()
            .put("challengeToken", challengeToken)
            .put("code", code.trim())
            .put("trustDevice", true)
        // Only 2xx statuses are allowed here, and the status itself is discarded.
        val (_, json) = rawRequest("/api/auth/login/verify", "POST", body)
        val biz = json.optJSONObject("business")
        return OwnerAuthOutcome.SignedIn(biz?.optString("id"), biz?.optString("name"))
    }

    /**
     * Returns challenge send confirmation; may also signal that the business must be chosen first.
     */
    fun requestOtp(login: String, businessId: String?): Pair<String, List<OwnerBusinessChoice>?> {
        // The channel is sent as "auto" rather than chosen by the caller.
        val body = JSONObject().put("login", login.trim()).put("channel", "auto")
        if (!businessId.isNullOrBlank()) body.put("businessId", businessId.trim().lowercase())
        // Same 409 handling as signInPassword: a business-choice answer arrives as data.
        val (status, json) = postWithBotRetry("/api/auth/otp/request", body, setOf(200, 409))
        if (status == 409 && json.optBoolean("requiresBusinessChoice")) {
            val arr = json.optJSONArray("businesses")
            val choices = mutableListOf<OwnerBusinessChoice>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    choices.add(OwnerBusinessChoice(id = obj.optString("id"), name = obj.optString("name")))
                }
            }
            // The list is non-null only in this branch, so callers can test the second value to
            // tell a business prompt from a sent code; an empty list still means a prompt.
            return Pair(json.optString("message", "Select your business."), choices)
        }
        // A 200, or a 409 without requiresBusinessChoice, is reported as sent with a null list.
        return Pair(json.optString("message", "Verification code sent."), null)
    }

    fun verifyOtp(login: String, code: String, businessId: String?): OwnerAuthOutcome.SignedIn {
        val body = JSONObject().put("login", login.trim()).put("code", code.trim())
        // The business id gets the same trim and lowercase as in requestOtp.
        if (!businessId.isNullOrBlank()) body.put("businessId", businessId.trim().lowercase())
        val (_, json) = rawRequest("/api/auth/otp/verify", "POST", body)
        val biz = json.optJSONObject("business")
        return OwnerAuthOutcome.SignedIn(biz?.optString("id"), biz?.optString("name"))
    }

    fun switchBusiness(businessSlug: String) {
        // The slug is sent as given. Any session cookie in the response replaces the tokens
        // through extractCookies.
        rawRequest("/api/auth/switch-business", "POST", JSONObject().put("businessId", businessSlug))
    }

    fun session(): OwnerSessionInfo {
        // Reads the session identified by the current tokens; the status is discarded.
        val (_, json) = rawRequest("/api/session", "GET")
        return json.toSessionInfo()
    }

    // ── Read endpoints ────────────────────────────────────────────────────────

    fun whatsappStatus(): OwnerWhatsAppStatus {
        val (_, json) = rawRequest("/api/v1/whatsapp/status", "GET")
        return json.toWhatsAppStatus()
    }

    fun connectWhatsapp(): OwnerWhatsAppStatus {
        // An empty JSON object is posted, so a body and a Content-Type header are still sent.
        val (_, json) = rawRequest("/api/v1/whatsapp/connect", "POST", JSONObject())
        return json.toWhatsAppStatus()
    }

    fun inbox(): List<OwnerInboxItem> {
        val (_, json) = rawRequest("/api/v1/inbox", "GET")
        // optJSONArray returns null when items is absent, and that null is what the conversion
        // receives.
        return json.optJSONArray("items").toInboxItems()
    }

    fun outlets(): List<OwnerOutlet> {
        val (_, json) = rawRequest("/api/v1/outlets", "GET")
        return json.optJSONArray("items").toOutlets()
    }

    /** Store settings. Best-effort: never throws. */
    fun storeConfig(): OwnerStoreConfig = runCatching {
        // runCatching also catches errors thrown by toStoreConfig, so a malformed response ends
        // the same way as an unreachable server.
        val (_, json) = rawRequest("/api/v1/settings", "GET")
        json.toStoreConfig()
    }.getOrDefault(OwnerStoreConfig())

    fun today(outletId: String?, currency: String = ""): OwnerTodayKpi {
        // outletId is URL-encoded; a null or blank id drops the query string entirely.
        val q = if (outletId.isNullOrBlank()) "" else "?outletId=${Uri.encode(outletId)}"
        val (_, json) = rawRequest("/api/v1/reports/today$q", "GET")
        // The currency is passed through to the conversion and defaults to empty.
        return json.toTodayKpi(currency)
    }

    fun orders(outletId: String?): List<OwnerOrderItem> {
        // The list is capped at 40 orders, with or without an outlet filter.
        val q = if (outletId.isNullOrBlank()) "?limit=40" else "?outletId=${Uri.encode(outletId)}&limit=40"
        val (_, json) = rawRequest("/api/v1/orders$q", "GET")
        return json.optJSONArray("items").toOrders()
    }

    fun catalog(outletId: String?): OwnerCatalogSnapshot {
        val q = if (outletId.isNullOrBlank()) "" else "?outletId=${Uri.encode(outletId)}"
        // The catalog fetch is not wrapped, so its failure propagates.
        val (_, catJson) = rawRequest("/api/v1/catalog$q", "GET")
        var stockJson: JSONObject? = null
        // Stock is fetched only for a specific outlet, so without one the snapshot gets null
        // stock.
        if (!outletId.isNullOrBlank()) {
            // Stock is best-effort; a failed fetch leaves it null.
            stockJson = runCatching { rawRequest("/api/v1/stock?outletId=${Uri.encode(outletId)}", "GET").second }
                .getOrNull()
        }
        return catJson.toCatalogSnapshot(stockJson)
    }

    fun tables(outletId: String?): List<OwnerFloorTable> {
        // No outlet means no floors request and an empty list.
        if (outletId.isNullOrBlank()) return emptyList()
        // Any failure also yields an empty list, so callers cannot tell an error from an outlet
        // with no tables.
        return runCatching {
            val (_, json) = rawRequest("/api/v1/floors?outletId=${Uri.encode(outletId)}", "GET")
            json.optJSONArray("items").toFloorTables()
        }.getOrElse { emptyList() }
    }

    /** Marks a table free. */
    fun freeTable(tableId: String) {
        // The table id is URL-encoded as a path segment.
        rawRequest("/api/v1/tables/${Uri.encode(tableId)}/free", "POST", JSONObject())
    }

    // ── POS Ring: place order ─────────────────────────────────────────────────

    /**
     * Create an order from a POS-Ring checkout. Posts the lines, optionally sends to kitchen,
     * and optionally settles immediately. Returns the created [OwnerOrderItem].
     */
    fun createAndStartOrder(
        outletId: String,
        mode: String,
        tableId: String?,
        customerName: String?,
        customerPhone: String?,
        deliveryAddress: String?,
        note: String?,
        lines: List<OwnerCartLine>,
        sendToKitchen: Boolean,
        settleMethod: String?,
    ): OwnerOrderItem {
        // Each line carries the item id and quantity; a note is added, trimmed, only when it is
        // non-blank.
        val linesJson = JSONArray()
        lines.forEach { line ->
            val l = JSONObject().put("itemId", line.item.id).put("quantity", line.quantity)
            if (line.note.isNotBlank()) l.put("note", line.note.trim())
            linesJson.put(l)
        }
        // Look up an existing customer by phone/name or create one; without a name or phone
        // the sale stays anonymous (no customerId).
        var customerId: String? = null
        // The lookup runs only when a name or phone is given. The whole block is wrapped, so any
        // failure leaves customerId null and the order is still created.
        if (!customerName.isNullOrBlank() || !customerPhone.isNullOrBlank()) {
            customerId = runCatching {
                // Phone takes priority as the search term; a blank phone searches by name instead,
                // e.g. phone "" and name "Walk-in 4" searches "Walk-in 4".
                val phone = (customerPhone?.ifBlank { null } ?: customerName ?: "").trim()
                // Terms shorter than 3 characters skip the search and go straight to creating a
                // customer.
                val hit = if (phone.length >= 3) {
                    val (_, json) = rawRequest("/api/v1/customers?q=${Uri.encode(phone)}", "GET")
                    // The first search hit wins; a blank id counts as no hit.
                    json.optJSONArray("items")?.optJSONObject(0)?.optString("id")?.takeIf { it.isNotBlank() }
                } else null
                hit ?: run {
                    // The name falls back to the phone, and to "Guest" only if both are null. The
                    // phone is attached when present.
                    val body = JSONObject().put("name", (customerName?.ifBlank { null } ?: customerPhone ?: "Guest").trim())
                    if (!customerPhone.isNullOrBlank()) body.put("phone", customerPhone.trim())
                    val (_, json) = rawRequest("/api/v1/customers", "POST", body)
                    json.optString("id").takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }
        // Name, phone and address are also stored as order attributes, so they are kept even when
        // no customerId was found.
        val attrs = JSONObject()
        if (!customerName.isNullOrBlank()) attrs.put("customerName", customerName.trim())
        if (!customerPhone.isNullOrBlank()) attrs.put("customerPhone", customerPhone.trim())
        if (!deliveryAddress.isNullOrBlank()) attrs.put("deliveryAddress", deliveryAddress.trim())

        val body = JSONObject().put("outletId", outletId).put("mode", mode).put("lines", linesJson)
        if (!tableId.isNullOrBlank()) body.put("tableId", tableId)
        if (!customerId.isNullOrBlank()) body.put("customerId", customerId)
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        // The attributes object is omitted when it is empty.
        if (attrs.length() > 0) body.put("attributes", attrs)

        // Creating the order is not wrapped, so its failure fails the whole call, unlike the
        // customer lookup and the kitchen send.
        val (_, createJson) = rawRequest("/api/v1/orders", "POST", body)
        var order = createJson.toSingleOrder()

        if (sendToKitchen) {
            // Best-effort: a failed kitchen send doesn't fail the sale — the order exists.
            runCatching { rawRequest("/api/v1/orders/${Uri.encode(order.id)}/kitchen", "POST", JSONObject()) }
        }
        // Settlement is skipped for a blank method and for a zero or negative total. A payment
        // failure here propagates even though the order already exists.
        if (!settleMethod.isNullOrBlank() && order.totalMinor > 0) {
            val payBody = JSONObject()
                .put("method", settleMethod).put("amountMinor", order.totalMinor)
            // For the "upi" method, the order number is sent as the reference.
            if (settleMethod == "upi") payBody.put("reference", order.orderNo)
            val (_, payJson) = rawRequest("/api/v1/orders/${Uri.encode(order.id)}/payments", "POST", payBody)
            // Prefer the server's order when returned; else mark the local copy paid.
            val paidOrder = payJson.optJSONObject("order")
            // A missing or unparseable server order falls back to the local copy marked "paid";
            // the total is unchanged.
            order = paidOrder?.let { runCatching { it.toSingleOrder() }.getOrNull() }
                ?: order.copy(status = "paid", totalMinor = order.totalMinor)
        }
        return order
    }

    // ── Back Office actions ───────────────────────────────────────────────────

    fun sendOrderToKitchen(orderId: String) {
        rawRequest("/api/v1/orders/${Uri.encode(orderId)}/kitchen", "POST", JSONObject())
    }

    fun settleOrder(orderId: String, amountMinor: Long, method: String, reference: String? = null) {
        // The amount is raised to at least 1, so 0 or a negative value is sent as 1.
        val body = JSONObject().put("method", method).put("amountMinor", amountMinor.coerceAtLeast(1))
        // A blank reference is left out, except for one method that gets a local one.
        val clean = reference?.trim()?.ifBlank { null }
            ?: if (method == "upi") "${System.currentTimeMillis() % 100_000}" else null
        if (clean != null) body.put("reference", clean)
        rawRequest("/api/v1/orders/${Uri.encode(orderId)}/payments", "POST", body)
    }

    fun assignRider(orderId: String, partnerId: String) {
        val body = JSONObject().put("deliveryPartnerId", partnerId)
        // The delivery path is keyed by the order id.
        rawRequest("/api/v1/deliveries/${Uri.encode(orderId)}/partner", "PATCH", body)
    }

    fun voidOrder(orderId: String, reason: String) {
        // A blank reason is replaced by a fixed default text.
        val body = JSONObject().put("reason", reason.trim().ifBlank { "Cancelled from Android POS" })
        rawRequest("/api/v1/orders/${Uri.encode(orderId)}/void", "POST", body)
    }

    fun adjustStock(outletId: String, itemId: String, kind: String, quantity: Double, reorderLevel: Double? = null, note: String? = null) {
        // kind and quantity are passed through unchanged, with no check of their values here.
        val body = JSONObject().put("outletId", outletId).put("itemId", itemId).put("kind", kind).put("quantity", quantity)
        // reorderLevel is sent only when it is non-null.
        if (reorderLevel != null) body.put("reorderLevel", reorderLevel)
        if (!note.isNullOrBlank()) body.put("note", note.trim())
        rawRequest("/api/v1/stock", "POST", body)
    }

    fun saveCatalogItem(
        itemId: String?,
        name: String,
        categoryId: String?,
        priceMinor: Long,
        sku: String?,
        trackStock: Boolean,
        available: Boolean,
    ) {
        val body = JSONObject()
            .put("name", name.trim())
            .put("priceMinor", priceMinor.coerceAtLeast(0))
            .put("trackStock", trackStock)
            .put("available", available)
        if (!categoryId.isNullOrBlank()) body.put("categoryId", categoryId)
        if (!sku.isNullOrBlank()) body.put("sku", sku.trim())
        // A null or blank itemId creates a new item with POST; otherwise the same body updates
        // that item with PATCH.
        if (itemId.isNullOrBlank()) {
            rawRequest("/api/v1/items", "POST", body)
        } else {
            rawRequest("/api/v1/items/${Uri.encode(itemId)}", "PATCH", body)
        }
    }

    fun saveCategory(name: String) {
        // New categories are always created active.
        val body = JSONObject().put("name", name.trim()).put("active", true)
        rawRequest("/api/v1/categories", "POST", body)
    }

    // ── Channel orders ────────────────────────────────────────────────────────

    /** Channel order queue for an outlet. */
    fun channelQueue(outletId: String): List<OwnerOrderItem> {
        val (_, json) = rawRequest("/api/v1/channels/queue?outletId=${Uri.encode(outletId)}", "GET")
        return json.optJSONArray("items").toOrders()
    }

    /** Action on a channel order. [prepMinutes] applies to accept only. */
    fun channelAction(orderId: String, action: String, prepMinutes: Int? = 20) {
        val body = JSONObject().put("action", action)
        // prepMinutes is sent only for "accept". It defaults to 20, and passing null omits it even
        // for accept.
        if (action == "accept" && prepMinutes != null) body.put("prepMinutes", prepMinutes)
        rawRequest("/api/v1/orders/${Uri.encode(orderId)}/channel", "POST", body)
    }

    // ── Delivery / Riders ─────────────────────────────────────────────────────

    /** Ring riders for an order → number of offers returned. */
    fun ringRiders(orderId: String): Int {
        val (_, json) = rawRequest("/api/v1/deliveries/${Uri.encode(orderId)}/ring-riders", "POST", JSONObject())
        // A response without an offers array counts as 0.
        return json.optJSONArray("offers")?.length() ?: 0
    }

    /** Auto-pick a rider for a delivery → the selected rider's name (or null). */
    fun autoSelectRider(orderId: String): String? {
        val (_, json) =
            rawRequest("/api/v1/deliveries/${Uri.encode(orderId)}/autoselect-rider", "POST", JSONObject())
        // A missing rider and a blank name both yield null.
        return json.optJSONObject("selectedRider")?.optString("name")?.takeIf { it.isNotBlank() }
    }

    fun sharingSettings(): OwnerSharingSettings {
        val (_, json) = rawRequest("/api/v1/delivery-sharing", "GET")
        return json.toSharingSettings()
    }

    fun updateSharingSettings(shareRidersGlobally: Boolean, acceptSharedRiders: Boolean): OwnerSharingSettings {
        val body = JSONObject()
            .put("shareRidersGlobally", shareRidersGlobally)
            .put("acceptSharedRiders", acceptSharedRiders)
        // Both flags are always sent together, so every call sets both.
        val (_, json) = rawRequest("/api/v1/delivery-sharing", "PUT", body)
        return json.toSharingSettings()
    }

    fun deliveryPartners(outletId: String?): List<OwnerDeliveryPartner> {
        val q = if (outletId.isNullOrBlank()) "" else "?outletId=${Uri.encode(outletId)}"
        val (_, json) = rawRequest("/api/v1/delivery-partners$q", "GET")
        return json.optJSONArray("items").toDeliveryPartners()
    }

    fun addRider(name: String, phone: String, vehicleNumber: String?, pin: String?, sharedAcrossStores: Boolean, outletId: String?) {
        // Riders are always added as on-duty, active, in_house_rider, own_fleet bikes. Only name,
        // phone, sharing, outlet, vehicle number and pin vary.
        val body = JSONObject()
            .put("name", name.trim())
            .put("partnerType", "in_house_rider")
            .put("provider", "own_fleet")
            .put("phone", phone.trim())
            .put("vehicleType", "bike")
            .put("onDuty", true)
            .put("active", true)
            .put("sharedAcrossStores", sharedAcrossStores)
        if (!outletId.isNullOrBlank()) body.put("outletId", outletId)
        // Vehicle numbers are trimmed and uppercased.
        if (!vehicleNumber.isNullOrBlank()) body.put("vehicleNumber", vehicleNumber.trim().uppercase())
        if (!pin.isNullOrBlank()) body.put("pin", pin.trim())
        rawRequest("/api/v1/delivery-partners", "POST", body)
    }

    fun togglePartnerDuty(partnerId: String, onDuty: Boolean) {
        rawRequest("/api/v1/delivery-partners/${Uri.encode(partnerId)}", "PATCH", JSONObject().put("onDuty", onDuty))
    }

    fun updateRiderSharingAndPin(riderId: String, sharedAcrossStores: Boolean? = null, pin: String? = null) {
        // Each field is sent only when given; with neither, an empty object is sent.
        val body = JSONObject()
        if (sharedAcrossStores != null) body.put("sharedAcrossStores", sharedAcrossStores)
        if (!pin.isNullOrBlank()) body.put("pin", pin.trim())
        rawRequest("/api/v1/delivery-sharing/riders/${Uri.encode(riderId)}", "PUT", body)
    }

    fun setRiderEarningRate(riderId: String, earningPerDeliveryMinor: Long) {
        // The rate is sent unchanged, in minor units.
        rawRequest("/api/v1/delivery-wallet/riders/${Uri.encode(riderId)}/earning-rate", "PUT", JSONObject().put("earningPerDeliveryMinor", earningPerDeliveryMinor))
    }

    fun setRiderBank(riderId: String, accountHolder: String, accountNumber: String, ifscCode: String, upiVpa: String?) {
        // The IFSC code is trimmed and uppercased; upiVpa is added only when it is non-blank.
        val body = JSONObject()
            .put("accountHolder", accountHolder.trim())
            .put("accountNumber", accountNumber.trim())
            .put("ifscCode", ifscCode.trim().uppercase())
        if (!upiVpa.isNullOrBlank()) body.put("upiVpa", upiVpa.trim())
        rawRequest("/api/v1/delivery-wallet/riders/${Uri.encode(riderId)}/bank", "PUT", body)
    }

    // ── Sign out ──────────────────────────────────────────────────────────────

    fun signOut() {
        // The server call is best effort, and the token fields are cleared whatever its outcome.
        // Cookies held by CookieManager are not touched here and are read again on the next
        // request.
        runCatching { rawRequest("/api/auth/sign-out", "POST", JSONObject()) }
        sessionToken = null
        accountToken = null
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun rawRequest(
        path: String,
        method: String,
        body: JSONObject? = null,
        allowStatuses: Set<Int> = emptySet(),
    ): Pair<Int, JSONObject> {
        // Every call opens a fresh connection and disconnects it in finally, even when an
        // exception is thrown.
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection)
        try {
            // Platform setup runs before any header is set here.
            OwnerPlatform.configureHttp(conn, method)
            // The session token goes both into this Bearer header and, below, into a cookie.
            sessionToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // Start from the WebView-shared cookies, then overlay this client's own tokens.
            val cookieJar = LinkedHashMap<String, String>()
            // Reading CookieManager is wrapped, so any failure just means no shared cookies.
            runCatching {
                val existing = CookieManager.getInstance().getCookie(baseUrl).orEmpty()
                // The cookie string is split on ';' into name=value pairs. A part with no '='
                // after its first character, or with an empty name or value, is dropped, e.g.
                // "a=1; b; c=" keeps only a.
                existing.split(';').forEach { part ->
                    val eq = part.indexOf('=')
                    if (eq > 0) {
                        val k = part.substring(0, eq).trim()
                        val v = part.substring(eq + 1).trim()
                        if (k.isNotEmpty() && v.isNotEmpty()) cookieJar[k] = v
                    }
                }
            }
            // The client's own tokens overwrite same-named WebView cookies, and LinkedHashMap
            // keeps their original position. Values are URL-encoded here and decoded again in
            // extractCookies.
            sessionToken?.let { cookieJar["pos_session"] = Uri.encode(it) }
            accountToken?.let { cookieJar["pos_account"] = Uri.encode(it) }
            if (cookieJar.isNotEmpty()) {
                conn.setRequestProperty("Cookie", cookieJar.entries.joinToString("; ") { "${it.key}=${it.value}" })
            }
            if (body != null) {
                // doOutput must be set before the output stream is opened; writing the body here
                // sends it before responseCode is read.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            // Reading responseCode completes the request if that has not happened yet.
            val status = conn.responseCode
            // Capture any Set-Cookie for subsequent requests.
            extractCookies(conn.headerFields["Set-Cookie"] ?: conn.headerFields["set-cookie"])
            // 2xx is always success; allowStatuses only adds non-2xx codes the caller wants as
            // data, e.g. 409 at sign-in.
            val isError = status !in 200..299 && status !in allowStatuses
            // getInputStream throws for any status from 400 up, allowed or not.
            val stream = if (isError || status >= 400) conn.errorStream else (conn.inputStream ?: conn.errorStream)
            // A null stream gives null text, which is passed on as an empty string.
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
            // Status, body, content type and allowed statuses all go to the platform parser, and
            // its JSON is returned with the status.
            val json = OwnerPlatform.parseJsonOrThrow(status, text.orEmpty(), conn.getHeaderField("Content-Type"), allowStatuses)
            return status to json
        } finally {
            conn.disconnect()
        }
    }

    private fun extractCookies(headers: List<String>?) {
        // Without Set-Cookie headers the tokens are left unchanged.
        if (headers.isNullOrEmpty()) return
        for (h in headers) {
            // Only the part before the first ';' is read, which drops attributes like Path, e.g.
            // "pos_session=abc%20d; Path=/" gives the name pos_session and the value "abc d".
            val first = h.substringBefore(';').trim()
            val eq = first.indexOf('=')
            // Headers without a name before '=' are skipped.
            if (eq <= 0) continue
            val name = first.substring(0, eq).trim()
            val value = Uri.decode(first.substring(eq + 1).trim())
            // Only pos_session and pos_account are used. A blank value clears the matching token,
            // so an emptied cookie signs this client out locally.
            when (name) {
                "pos_session" -> sessionToken = value.ifBlank { null }
                "pos_account" -> accountToken = value.ifBlank { null }
                else -> {}
            }
        }
    }
}
