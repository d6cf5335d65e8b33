/*
 * Runs the owner-facing point-of-sale screen: it restores a stored session and printer setup,
 * keeps one OwnerUiState that the Compose root renders, and turns screen callbacks into server or
 * printer calls on a three-thread pool. Most actions follow one pattern: set busy and clear
 * messages on the main thread, call OwnerApi in the background, then use runOnUiThread to post a
 * notice or error and usually call refreshAll. refreshAll is the hub: it checks the session,
 * resolves the outlet, reloads every dashboard section, raises alerts for new channel orders and
 * WhatsApp disconnects, and drops results for an outlet the user has left. A 401 during refresh
 * clears stored credentials and resets to signed out, while a foreground poll and a network
 * callback keep status current.
 */
package com.obtazo.pos.owner

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the whole screen state and the background executor; the UI reads from uiState and reports
 * back through the callbacks wired in onCreate.
 */
class OwnerMainActivity : ComponentActivity() {

    /**
     * Built by lazy, so the vault is created on first use in onCreate, once the activity has a
     * base context, not while the activity object is being constructed.
     */
    private val vault by lazy { OwnerSessionVault(this) }
    /**
     * Three worker threads, so a refresh, a poll and a user action can run at the same time; that
     * overlap is why refreshAll checks which outlet is current before it applies results.
     */
    private val io: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Replaced in onCreate and by configureApi; background tasks read this field when they run, so
     * they use whichever client is current at that moment.
     */
    private var api = OwnerApi("https://store-console.example")

    /**
     * Compose snapshot state; each assignment of a new copy makes OwnerRootScreen recompose.
     * Updates are written as copy(...) so fields a method doesn't touch keep their values.
     */
    private var uiState by mutableStateOf(OwnerUiState())
    /**
     * Incoming channel order IDs from the previous successful refresh; null before the first.
     */
    private var knownQueueIds: Set<String>? = null
    /**
     * Key of the last WhatsApp disconnect alert posted, used so repeated polls of the same
     * disconnect raise one alert; null once the connection is healthy again.
     */
    private var notifiedWaDisconnectKey: String? = null
    /**
     * Kept so onDestroy can unregister the same callback that was registered here.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set to edge-to-edge before the activity
        // builds its content.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Status and navigation bar icons are set dark, to match the light colour scheme given to
        // MaterialTheme below.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // Creates the notification channel before any refresh or poll can post an order or
        // WhatsApp alert into it.
        OwnerPlatform.ensureAlertChannel(this)
        // Printer settings are read from the vault whether or not a session is stored, so printing
        // setup survives sign-out.
        val printer = vault.readPrinterConfig()
        val stored = vault.readAuth("https://store-console.example")
        // A stored session carries its own base URL; without one, the last URL saved by
        // configureApi is used, or the default if none was saved.
        val baseUrl = stored?.baseUrl ?: vault.readBaseUrl("https://store-console.example")
        // The client is rebuilt with the stored tokens, so refreshAll can call the server right
        // away without a new sign-in.
        api = OwnerApi(baseUrl).apply {
            sessionToken = stored?.sessionToken
            accountToken = stored?.accountToken
        }
        // loading starts true when a session is stored, so the first frame shows loading
        // before refreshAll reports back.
        uiState = uiState.copy(
            baseUrl = baseUrl,
            printer = printer,
            sessionToken = stored?.sessionToken,
            accountToken = stored?.accountToken,
            signedIn = stored != null,
            loading = stored != null,
        )

        // Only a stored session triggers the first load; refreshAll itself checks whether the
        // server still accepts the tokens and signs out on a 401.
        if (stored != null) {
            refreshAll()
        }

        // Fires when the network comes back; a refresh is retried only if the user is signed in
        // and an error is on screen, such as the offline message refreshAll sets.
        networkCallback = OwnerPlatform.registerNetworkCallback(this) {
            runOnUiThread {
                if (uiState.signedIn && uiState.error != null) {
                    refreshAll()
                }
            }
        }

        // In-app update probe (background, silent)
        io.execute {
            // A null result means no update; on failure nothing is shown, and a found update is
            // stored for the screen to show.
            val update = OwnerPlatform.checkForUpdate(baseUrl)
            if (update != null) runOnUiThread { uiState = uiState.copy(availableUpdate = update) }
        }

        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = OwnerLeaf,
                    onPrimary = Color.White,
                    secondary = Color(0xFFCE7B42),
                    background = OwnerCanvas,
                    onBackground = OwnerInk,
                    surface = Color.White,
                    onSurface = OwnerInk,
                ),
            ) {
                // The screen also receives the executor; onShowNotice wraps its state change in
                // runOnUiThread so it can be called from those worker threads.
                OwnerRootScreen(
                    state = uiState,
                    executor = io,
                    onSignInPassword = { baseUrl, login, password, org -> signInPassword(baseUrl, login, password, org) },
                    onVerifyTwoStep = { code -> verifyTwoStep(code) },
                    onRequestOtp = { baseUrl, login, org -> requestOtp(baseUrl, login, org) },
                    onVerifyOtp = { baseUrl, login, otp, org -> verifyOtp(baseUrl, login, otp, org) },
                    onCaptureWebSession = { baseUrl, sessionToken, accountToken ->
                        captureWebSession(baseUrl, sessionToken, accountToken)
                    },
                    onSelectOutlet = { outletId ->
                        uiState = uiState.copy(selectedOutletId = outletId, loading = true)
                        refreshAll()
                    },
                    onSwitchBusiness = ::switchBusiness,
                    onRefresh = { refreshAll() },
                    onMarkReady = { orderId, kind -> performChannelAction(orderId, kind) },
                    onRingRiders = { orderId -> ringRiders(orderId) },
                    onAutoSelectRider = { orderId -> autoSelectRider(orderId) },
                    onAssignSpecificRider = { orderId, partnerId ->
                        assignSpecificRider(orderId, partnerId)
                    },
                    onFreeTable = { tableId -> freeOccupiedTable(tableId) },
                    onCartChange = { cart ->
                        uiState = uiState.copy(cart = cart)
                    },
                    onStartOrder = { mode, tableId, name, phone, address, note, cart, sendKot, settle, print ->
                        createNativeOrder(mode, tableId, name, phone, address, note, cart, sendKot, settle, print)
                    },
                    onClearStartOrderSuccess = {
                        uiState = uiState.copy(lastCreatedOrder = null)
                    },
                    onSettleOrder = { orderId, amountMinor, method -> settleExistingOrder(orderId, amountMinor, method) },
                    onSendExistingOrderToKitchen = { orderId -> sendExistingOrderToKitchen(orderId) },
                    onTogglePartnerDuty = { partner -> togglePartnerDuty(partner) },
                    onUpdateRiderPin = { partner, pin -> setRiderPin(partner, pin) },
                    onDismissMessages = {
                        uiState = uiState.copy(error = null, notice = null)
                    },
                    onSetRiderBank = { partner, holder, number, ifsc, upi -> setRiderBank(partner, holder, number, ifsc, upi) },
                    onSaveItem = { id, name, category, priceMinor, sku, trackStock, available ->
                        saveCatalogItem(id, name, category, priceMinor, sku, trackStock, available)
                    },
                    onSaveCategory = { name -> saveCatalogCategory(name) },
                    onToggleRiderSharing = { partner -> toggleRiderSharing(partner) },
                    onSetRiderEarning = { partner, minor -> setRiderEarning(partner, minor) },
                    onAddRider = { name, phone, vehicle, pin, sharedAcrossStores ->
                        addRider(
                            name = name,
                            phone = phone,
                            vehicleNumber = vehicle,
                            pin = pin,
                            sharedAcrossStores = sharedAcrossStores,
                        )
                    },
                    onPrintOrder = { order -> printOrder(order) },
                    onVoidOrder = { orderId, reason -> voidExistingOrder(orderId, reason) },
                    onUpdateSharing = ::updateSharing,
                    onAdjustStock = { itemId, adjustKind, quantity, reorderLevel, note ->
                        adjustItemStock(itemId, adjustKind, quantity, reorderLevel, note)
                    },
                    onSavePrinter = { config -> savePrinter(config) },
                    onTestPrint = { testPrint() },
                    onKickDrawer = { kickDrawer() },
                    onSignOut = { signOut() },
                    onShowNotice = { msg ->
                        runOnUiThread { uiState = uiState.copy(notice = msg) }
                    },
                    onOpenWhatsappConnect = {
                        uiState = uiState.copy(showWhatsAppReconnect = true)
                    },
                    onDismissWhatsappConnect = {
                        uiState = uiState.copy(showWhatsAppReconnect = false)
                    },
                    onRefreshWhatsapp = { refreshWhatsappStatus() },
                    onConnectWhatsapp = { connectWhatsapp() },
                )
            }
        }

        // Handles the reconnect extra only on a fresh launch with a stored session; a signed-out
        // user just sees the sign-in screen.
        if (intent?.getBooleanExtra("open_whatsapp_reconnect", false) == true &&
            stored != null
        ) {
            uiState = uiState.copy(showWhatsAppReconnect = true)
        }
    }

    /**
     * Handles the reconnect extra when the activity is already running, for example when the
     * disconnect notification is tapped; it also fetches current status so the dialog does not
     * show stale data.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra("open_whatsapp_reconnect", false) &&
            uiState.signedIn
        ) {
            uiState = uiState.copy(showWhatsAppReconnect = true)
            refreshWhatsappStatus()
        }
    }

    // While in the foreground, poll WhatsApp status and alerts every 25s.
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 25 seconds whether or not the user is signed in; only the poll work
     * is skipped while signed out.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (uiState.signedIn) pollWhatsAppAndAlerts()
            pollHandler.postDelayed(this, 25_000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Removing first ensures that resuming twice never leaves two copies of the runnable
        // queued.
        pollHandler.removeCallbacks(pollRunnable)
        pollHandler.postDelayed(pollRunnable, 4_000)   // first check shortly after open
    }

    override fun onPause() {
        // Stops polling while the activity is not in the foreground; onResume starts it again.
        pollHandler.removeCallbacks(pollRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        pollHandler.removeCallbacks(pollRunnable)
        OwnerPlatform.unregisterNetworkCallback(this, networkCallback)
        // shutdownNow interrupts running tasks and drops queued ones, so a request in flight when
        // the activity closes never reports back.
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Normalises the URL the user typed and swaps the client only when the URL really changed. For
     * example, " host// " is trimmed to "host", and a blank entry falls back to the default. A
     * changed URL gets a fresh OwnerApi with no tokens and is saved to the vault; an unchanged one
     * keeps the current client, tokens included.
     */
    private fun configureApi(baseUrl: String): OwnerApi {
        val clean = baseUrl.trim().trimEnd('/').ifBlank { "https://store-console.example" }
        if (clean != uiState.baseUrl) {
            api = OwnerApi(clean)
            vault.saveBaseUrl(clean)
            uiState = uiState.copy(baseUrl = clean)
        }
        return api
    }

    /**
     * Starts password sign-in. businessChoices is cleared so a list from an earlier attempt is not
     * shown while this one runs.
     */
    fun signInPassword(baseUrl: String, login: String, password: String, orgCode: String?) {
        val client = configureApi(baseUrl)
        uiState = uiState.copy(busy = true, error = null, notice = null, businessChoices = null)
        io.execute {
            runCatching { client.signInPassword(login, password, orgCode) }
                .onSuccess { outcome ->
                    runOnUiThread {
                        // Three outcomes: a full sign-in goes straight to completeAuth; a second
                        // step stores the challenge token that verifyTwoStep needs; several
                        // matching stores puts the list on screen so the user can retry with an
                        // organisation code.
                        when (outcome) {
                            is OwnerAuthOutcome.SignedIn -> completeAuth(client)
                            is OwnerAuthOutcome.TwoStepRequired -> {
                                // busy is cleared here because completeAuth does not run yet; the
                                // hint uses the delivery channel and masked target from the
                                // server.
                                uiState = uiState.copy(
                                    busy = false,
                                    twoStepChallengeToken = outcome.challengeToken,
                                    twoStepHint = "Enter the 6-digit code sent via ${outcome.channel} (${outcome.maskedTarget}).",
                                )
                            }
                            is OwnerAuthOutcome.MultipleBusinesses -> {
                                uiState = uiState.copy(
                                    busy = false,
                                    businessChoices = outcome.businesses,
                                    error = "Multiple stores match this account. Choose one below.",
                                )
                            }
                        }
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        // Any exception from the client, including a server error, ends up here;
                        // its message is shown as given, with a fallback when it has none.
                        uiState = uiState.copy(busy = false, error = error.message ?: "Sign-in failed.")
                    }
                }
        }
    }

    /**
     * Does nothing unless signInPassword stored a challenge token. It uses the current api field,
     * which is the client configureApi set up during that sign-in.
     */
    fun verifyTwoStep(code: String) {
        val token = uiState.twoStepChallengeToken ?: return
        uiState = uiState.copy(busy = true, error = null)
        io.execute {
            runCatching { api.verifyTwoStep(token, code) }
                .onSuccess {
                    runOnUiThread {
                        // The challenge is cleared before completeAuth so the two-step prompt goes
                        // away as soon as the code is accepted.
                        uiState = uiState.copy(twoStepChallengeToken = null, twoStepHint = null)
                        completeAuth(api)
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Verification failed.")
                    }
                }
        }
    }

    /**
     * Asks the server to send a one-time code. The result is a pair of a message and an optional
     * store list.
     */
    fun requestOtp(baseUrl: String, login: String, orgCode: String?) {
        val client = configureApi(baseUrl)
        uiState = uiState.copy(busy = true, error = null, notice = null, businessChoices = null)
        io.execute {
            runCatching { client.requestOtp(login, orgCode) }
                .onSuccess { (message, organizations) ->
                    runOnUiThread {
                        // With no store list, the message is shown as a notice that the code was
                        // sent. With a list, the same message is shown as an error next to the
                        // choices, because the user must pick a store and ask again.
                        uiState = uiState.copy(
                            busy = false,
                            businessChoices = organizations,
                            notice = if (organizations == null) message else null,
                            error = if (organizations != null) message else null,
                        )
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not send code.")
                    }
                }
        }
    }

    /**
     * Checks the one-time code against the same login and organisation; on success the client
     * holds the tokens that completeAuth saves.
     */
    fun verifyOtp(baseUrl: String, login: String, code: String, orgCode: String?) {
        val client = configureApi(baseUrl)
        uiState = uiState.copy(busy = true, error = null)
        io.execute {
            runCatching { client.verifyOtp(login, code, orgCode) }
                .onSuccess {
                    runOnUiThread { completeAuth(client) }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Invalid OTP.")
                    }
                }
        }
    }

    /**
     * Shared by every sign-in path; it must run on the main thread because it writes uiState. The
     * tokens are persisted only when a non-blank session token exists, yet the state is still
     * marked signed in, and refreshAll then confirms the session with the server.
     */
    private fun completeAuth(client: OwnerApi) {
        val token = client.sessionToken
        if (!token.isNullOrBlank()) {
            vault.saveAuth(token, client.accountToken, uiState.baseUrl)
        }
        // loading is set true before refreshAll so the dashboard shows a loading state, not empty
        // lists, until the first refresh lands.
        uiState = uiState.copy(
            busy = false,
            loading = true,
            signedIn = true,
            sessionToken = client.sessionToken,
            accountToken = client.accountToken,
            businessChoices = null,
        )
        refreshAll()
    }

    /**
     * Adopts tokens taken from a web sign-in. The tokens are written onto whichever client
     * configureApi returns, replacing any tokens it already held.
     */
    fun captureWebSession(baseUrl: String, sessionToken: String, accountToken: String?) {
        val client = configureApi(baseUrl)
        client.sessionToken = sessionToken
        client.accountToken = accountToken
        completeAuth(client)
    }

    /**
     * Switches the account to another store by its slug. The tokens are read back from the client
     * after the call, so whatever it holds then is what is saved and shown.
     */
    fun switchBusiness(slug: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.switchBusiness(slug) }.onSuccess {
                // The vault write runs on the worker thread before the UI update.
                api.sessionToken?.let { token ->
                    vault.saveAuth(token, api.accountToken, uiState.baseUrl)
                }
                runOnUiThread {
                    // selectedOutletId is reset to null because the old outlet belongs to the
                    // previous store; refreshAll then picks the first outlet of the new one.
                    uiState = uiState.copy(
                        busy = false,
                        loading = true,
                        sessionToken = api.sessionToken,
                        accountToken = api.accountToken,
                        selectedOutletId = null,
                        notice = "Switched active store.",
                    )
                    refreshAll()
                }
            }.onFailure { error ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, error = error.message ?: "Could not switch store.")
                }
            }
        }
    }

    /**
     * Reloads the whole dashboard in one background task. The outlet id is taken on the main
     * thread before the task starts, so the result can later be checked against what the user is
     * viewing.
     */
    fun refreshAll() {
        uiState = uiState.copy(loading = true, error = null)
        val requestedOutletId = uiState.selectedOutletId
        io.execute {
            runCatching {
                // A session with no userId is turned into a 401 so the failure branch treats it
                // like an expired token and signs out.
                val session = api.session()
                if (session.userId == null) {
                    throw OwnerApiException(401, "Session expired. Please sign in again.", "unauthenticated")
                }
                // Only the session and outlet calls can fail the whole refresh; every section
                // below has its own fallback, so one failing endpoint leaves the rest updated.
                val outlets = api.outlets()
                // The chosen outlet is kept only if it still exists in the new list; otherwise the
                // first outlet is used, or null when the store has none.
                val selectedOutletId = uiState.selectedOutletId?.takeIf { id -> outlets.any { it.id == id } }
                    ?: outlets.firstOrNull()?.id

                // A failed config call keeps the previous config, so the currency passed to the
                // KPI call below stays usable.
                val storeConfig = runCatching { api.storeConfig() }.getOrElse { uiState.storeConfig }
                val today = runCatching { api.today(selectedOutletId, storeConfig.currency) }.getOrNull()
                val queue = runCatching { api.orders(selectedOutletId) }.getOrDefault(emptyList())
                // The channel queue is fetched only when there is an outlet; with none it is
                // empty, which also means no new-order alerts.
                val channels = selectedOutletId?.let { runCatching { api.channelQueue(it) }.getOrNull() } ?: emptyList()
                val partners = runCatching { api.deliveryPartners(selectedOutletId) }.getOrDefault(emptyList())
                val sharing = runCatching { api.sharingSettings() }.getOrNull()
                val catalog = runCatching { api.catalog(selectedOutletId) }.getOrDefault(OwnerCatalogSnapshot())
                val tableList = runCatching { api.tables(selectedOutletId) }.getOrDefault(emptyList())
                val whatsapp = runCatching { api.whatsappStatus() }.getOrNull()

                // The nine section results travel in a list whose positions are read back by index
                // below: 0 KPIs, 1 orders, 2 channel queue, 3 partners, 4 sharing, 5 catalog, 6
                // tables, 7 store config, 8 WhatsApp. Changing the order here breaks those casts.
                Triple(
                    session,
                    outlets to selectedOutletId,
                    listOf(today, queue, channels, partners, sharing, catalog, tableList, storeConfig, whatsapp),
                )
            }.onSuccess { (session, outletsMeta, rest) ->
                val (outlets, selectedOutletId) = outletsMeta
                // This code still runs on the worker thread; only the block passed to
                // runOnUiThread below touches uiState.
                val today = rest[0] as? OwnerTodayKpi
                @Suppress("UNCHECKED_CAST")
                val queue = rest[1] as List<OwnerOrderItem>
                @Suppress("UNCHECKED_CAST")
                val channels = rest[2] as List<OwnerOrderItem>
                @Suppress("UNCHECKED_CAST")
                val partners = rest[3] as List<OwnerDeliveryPartner>
                val whatsapp = rest.getOrNull(8) as? OwnerWhatsAppStatus
                // Checked on every refresh so a disconnect found during refresh also raises an
                // alert; the synchronized helper keeps alerts from repeating.
                maybeNotifyWhatsAppDisconnect(session.businessName ?: "Your Store", whatsapp)
                // These ids come from the channel queue, not the general order list, so only
                // incoming channel orders raise alerts.
                val queueIds = channels.map { it.id }.toSet()

                // Notify on NEW queue orders after the first load
                knownQueueIds?.let { known ->
                    val fresh = channels.filter { it.id !in known }
                    // One notification covers the whole batch and shows details of the first new
                    // order. For example, three new ids give the title "3 new incoming orders";
                    // one gives "1 new incoming order".
                    if (fresh.isNotEmpty()) {
                        val first = fresh.first()
                        OwnerPlatform.postOrderAlert(
                            context = this,
                            title = "${fresh.size} new incoming order${if (fresh.size > 1) "s" else ""}",
                            body = "#${first.orderNo} · ${first.customerName ?: first.mode.uppercase()} · " +
                                formatPosMoney(first.currency, first.totalMinor),
                        )
                    }
                }
                // The known set is replaced, not merged, so an id that leaves the queue and later
                // returns counts as new again. On the first refresh the set was null, so this call
                // only records the ids.
                knownQueueIds = queueIds

                runOnUiThread {
                    // A refresh for an outlet the user has since left is dropped; the newer one applies.
                    val current = uiState.selectedOutletId
                    // Example: a refresh was requested with outlet A and resolved to A, then the
                    // user picked B, which started its own refresh. current is B, matching
                    // neither, so this result is dropped. When the request was null and resolved
                    // to the first outlet X, current is still null, equal to the request, so the
                    // result applies.
                    if (current != requestedOutletId && current != selectedOutletId) return@runOnUiThread
                    @Suppress("UNCHECKED_CAST")
                    uiState = uiState.copy(
                        busy = false,
                        loading = false,
                        sessionInfo = session,
                        outlets = outlets,
                        selectedOutletId = selectedOutletId,
                        todayKpi = today,
                        orders = queue,
                        onlineQueue = channels,
                        partners = partners,
                        sharing = rest[4] as? OwnerSharingSettings,
                        catalog = rest[5] as? OwnerCatalogSnapshot ?: OwnerCatalogSnapshot(),
                        tables = rest[6] as? List<OwnerFloorTable> ?: emptyList(),
                        storeConfig = rest[7] as? OwnerStoreConfig ?: uiState.storeConfig,
                        whatsappStatus = whatsapp ?: uiState.whatsappStatus,
                    )
                }
            }.onFailure { error ->
                val isOffline = !OwnerPlatform.isNetworkConnected(this)
                // When the device reports no connection, a fixed offline message replaces the
                // exception text; the network callback in onCreate retries once the connection
                // returns.
                val friendlyError = if (isOffline) {
                    "No internet connection detected. Waiting to reconnect…"
                } else {
                    error.message ?: "Failed to refresh POS data."
                }
                runOnUiThread {
                    // A 401 clears the stored tokens and replaces the whole state with a fresh
                    // one, keeping only the base URL and printer setup, so the user lands on
                    // sign-in with the server's message.
                    if (error is OwnerApiException && error.statusCode == 401) {
                        vault.clearAuth()
                        uiState = OwnerUiState(
                            baseUrl = uiState.baseUrl,
                            printer = uiState.printer,
                            error = error.message,
                        )
                    } else {
                        uiState = uiState.copy(busy = false, loading = false, error = friendlyError)
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the activity because refreshAll, the poll and refreshWhatsappStatus call it
     * from different worker threads; that makes the check and update of notifiedWaDisconnectKey
     * one step.
     */
    @Synchronized
    private fun maybeNotifyWhatsAppDisconnect(
        businessName: String,
        status: OwnerWhatsAppStatus?,
    ) {
        val wa = status ?: return
        // Alerts only when the status is not "connected" and the server says a reconnect is
        // needed; any other status clears the key, so the next disconnect alerts again.
        if (wa.status != "connected" && wa.reconnectRequired) {
            // The key joins the business id and the disconnect time, for example "b1:t1". Polls
            // that report the same disconnect give the same key and post nothing more. A new
            // disconnect time, or a different business, gives a new key and a new alert.
            val emitKey = "${uiState.sessionInfo?.businessId ?: "org"}:${wa.disconnectedAt ?: "active"}"
            if (notifiedWaDisconnectKey == emitKey) return
            notifiedWaDisconnectKey = emitKey
            OwnerPlatform.postWhatsAppDisconnectAlert(
                context = this,
                businessName = businessName,
                phone = wa.lastConnectedPhone,
                reason = wa.disconnectReason ?: wa.lastError,
            )
        } else {
            notifiedWaDisconnectKey = null
        }
    }

    /**
     * Runs from pollRunnable on a worker thread. The inbox is fetched on every poll, but it is
     * read only when the status call failed.
     */
    private fun pollWhatsAppAndAlerts() {
        io.execute {
            val status = runCatching { api.whatsappStatus() }.getOrNull()
            val inbox = runCatching { api.inbox() }.getOrNull()
            if (status != null) {
                maybeNotifyWhatsAppDisconnect(
                    uiState.sessionInfo?.businessName ?: "Your Store",
                    status,
                )
                runOnUiThread { uiState = uiState.copy(whatsappStatus = status) }
            } else if (inbox != null) {
                // The inbox fallback looks for the first unread disconnect event and uses its body
                // as the reason; the inbox entry's id makes the dedupe key, so each inbox event
                // alerts at most once in a row.
                val unread = inbox.firstOrNull {
                    it.event == "whatsapp_disconnected" && it.readAt == null
                }
                if (unread != null) {
                    val emitKey = "inbox:${unread.id}"
                    if (notifiedWaDisconnectKey != emitKey) {
                        notifiedWaDisconnectKey = emitKey
                        OwnerPlatform.postWhatsAppDisconnectAlert(
                            context = this,
                            businessName = uiState.sessionInfo?.businessName ?: "Your Store",
                            phone = null,
                            reason = unread.body,
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches WhatsApp status on demand, for example when the reconnect dialog opens; unlike the
     * poll, a failure is shown to the user.
     */
    fun refreshWhatsappStatus() {
        io.execute {
            runCatching { api.whatsappStatus() }
                .onSuccess { status ->
                    maybeNotifyWhatsAppDisconnect(
                        uiState.sessionInfo?.businessName ?: "Your Store",
                        status,
                    )
                    runOnUiThread { uiState = uiState.copy(whatsappStatus = status) }
                }
                .onFailure { error ->
                    runOnUiThread { uiState = uiState.copy(error = error.message ?: "Could not refresh WhatsApp status.") }
                }
        }
    }

    /**
     * Asks the server to start a WhatsApp connection; the status it returns replaces the stored
     * one, and nothing else is refreshed.
     */
    fun connectWhatsapp() {
        uiState = uiState.copy(busy = true, error = null)
        io.execute {
            runCatching { api.connectWhatsapp() }
                .onSuccess { status ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            whatsappStatus = status,
                        )
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not start WhatsApp QR.")
                    }
                }
        }
    }

    /**
     * Sends a channel order action, such as marking it ready. Underscores in the action name
     * become spaces in the notice, so "out_for_delivery" reads "Order marked out for delivery."
     */
    fun performChannelAction(orderId: String, action: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.channelAction(orderId, action) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Order marked ${action.replace('_', ' ')}.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Action failed.")
                    }
                }
        }
    }

    /**
     * Creates and starts a counter order from the cart, with optional kitchen ticket, settlement
     * and receipt print.
     */
    fun createNativeOrder(
        mode: String,
        tableId: String?,
        customerName: String?,
        customerPhone: String?,
        deliveryAddress: String?,
        note: String?,
        lines: List<OwnerCartLine>,
        sendToKitchen: Boolean,
        settleMethod: String?,
        autoPrint: Boolean,
    ) {
        // With no outlet chosen yet, the first outlet is used; the checks before the network call
        // set an error synchronously and never mark the screen busy.
        val outletId = uiState.selectedOutletId ?: uiState.outlets.firstOrNull()?.id
        if (outletId.isNullOrBlank()) {
            uiState = uiState.copy(error = "Select an active outlet first.")
            return
        }
        if (lines.isEmpty()) {
            uiState = uiState.copy(error = "Add at least one item to start an order.")
            return
        }
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching {
                api.createAndStartOrder(
                    outletId = outletId,
                    mode = mode,
                    tableId = tableId,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    deliveryAddress = deliveryAddress,
                    note = note,
                    lines = lines,
                    sendToKitchen = sendToKitchen,
                    settleMethod = settleMethod,
                )
            }.onSuccess { startedOrder ->
                if (autoPrint && (uiState.printer.tcpHost.isNotBlank() || uiState.printer.btAddress.isNotBlank())) {
                    runCatching { printOrder(startedOrder) }
                }
                runOnUiThread {
                    // The notice follows settleMethod, then sendToKitchen.
                    val msg = if (settleMethod != null) {
                        "Started & settled (${settleMethod.uppercase()})"
                    } else if (sendToKitchen) {
                        "Started & sent KOT to kitchen"
                    } else {
                        "Started"
                    }
                    // The cart is emptied only after the server accepted the order, so a failed
                    // start leaves the cart for a retry.
                    uiState = uiState.copy(
                        cart = emptyList(),
                        lastCreatedOrder = startedOrder,
                        notice = "$msg for Order #${startedOrder.orderNo}.",
                        busy = false,
                    )
                    refreshAll()
                }
            }.onFailure { error ->
                runOnUiThread {
                    uiState = uiState.copy(busy = false, error = error.message ?: "Could not start order.")
                }
            }
        }
    }

    /**
     * amountMinor is in the currency's minor units, as used by setRiderEarning below; method is
     * upper-cased only for the notice.
     */
    fun settleExistingOrder(orderId: String, amountMinor: Long, method: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.settleOrder(orderId, amountMinor, method) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = "Order settled via ${method.uppercase()}.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not settle order.")
                    }
                }
        }
    }

    /**
     * Sends a kitchen ticket for an order that already exists, then refreshes so its state updates
     * on screen.
     */
    fun sendExistingOrderToKitchen(orderId: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.sendOrderToKitchen(orderId) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Sent KOT to Kitchen Display.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not send KOT.")
                    }
                }
        }
    }

    /**
     * Assigns the chosen rider, then refreshes the order and partner lists.
     */
    fun assignSpecificRider(orderId: String, partnerId: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.assignRider(orderId, partnerId) }
                .onSuccess {
                    // The name comes from the partner list loaded before the refresh; an id that
                    // is not in it shows "Rider".
                    val partnerName = uiState.partners.find { it.id == partnerId }?.name ?: "Rider"
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Assigned $partnerName to delivery order.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not assign rider.")
                    }
                }
        }
    }

    /**
     * Voids the order with the given reason; the list is refreshed only on success.
     */
    fun voidExistingOrder(orderId: String, reason: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.voidOrder(orderId, reason) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Order voided.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not void order.")
                    }
                }
        }
    }

    /**
     * Adjusts stock for one item at the selected outlet, or at the first outlet; with no outlets
     * at all it returns without any message or busy state.
     */
    fun adjustItemStock(itemId: String, kind: String, quantity: Double, reorderLevel: Double?, note: String?) {
        val outletId = uiState.selectedOutletId ?: uiState.outlets.firstOrNull()?.id ?: return
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.adjustStock(outletId, itemId, kind, quantity, reorderLevel, note) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Stock updated.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not update stock.")
                    }
                }
        }
    }

    /**
     * A null itemId means a new item, and the notice says "Added" or "Updated" on the same test.
     */
    fun saveCatalogItem(
        itemId: String?,
        name: String,
        categoryId: String?,
        priceMinor: Long,
        sku: String?,
        trackStock: Boolean,
        available: Boolean,
    ) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.saveCatalogItem(itemId, name, categoryId, priceMinor, sku, trackStock, available) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = if (itemId == null) "Added item '$name'." else "Updated '$name'.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not save item.")
                    }
                }
        }
    }

    /**
     * Adds a catalog category by name, then refreshes so the catalog shows it.
     */
    fun saveCatalogCategory(name: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.saveCategory(name) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Added category '$name'.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not save category.")
                    }
                }
        }
    }

    /**
     * Marks a table free on the server; the floor plan refreshes on success.
     */
    fun freeOccupiedTable(tableId: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.freeTable(tableId) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Table marked available.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not free table.")
                    }
                }
        }
    }

    /**
     * Unlike most actions, this one does not call refreshAll. The count of riders rung picks the
     * notice: 2 gives "Rang 2 nearby rider(s).", while 0 says the order was opened for pickup.
     */
    fun ringRiders(orderId: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.ringRiders(orderId) }
                .onSuccess { rang ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = if (rang > 0) {
                                "Rang $rang nearby rider(s)."
                            } else {
                                "Order opened for shared/in-house rider pickup."
                            },
                        )
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not ring riders.")
                    }
                }
        }
    }

    /**
     * The server may return the chosen rider's name; when it does not, a generic notice is shown,
     * and failure is worded as no rider being available.
     */
    fun autoSelectRider(orderId: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.autoSelectRider(orderId) }
                .onSuccess { riderName ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = riderName?.let { "Assigned rider $it." } ?: "Auto-assigned available rider.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "No available rider found.")
                    }
                }
        }
    }

    /**
     * The settings returned by the server are shown at once, before the refresh that follows
     * reloads them again.
     */
    fun updateSharing(shareRidersGlobally: Boolean, acceptSharedRiders: Boolean) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.updateSharingSettings(shareRidersGlobally, acceptSharedRiders) }
                .onSuccess { settings ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            sharing = settings,
                            notice = "Updated shared rider network permissions.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not update sharing.")
                    }
                }
        }
    }

    /**
     * The outlet id is read from uiState on the worker thread when the call runs, and may be null
     * when no outlet is selected.
     */
    fun addRider(name: String, phone: String, vehicleNumber: String, pin: String, sharedAcrossStores: Boolean) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching {
                api.addRider(
                    name = name,
                    phone = phone,
                    vehicleNumber = vehicleNumber,
                    pin = pin,
                    sharedAcrossStores = sharedAcrossStores,
                    outletId = uiState.selectedOutletId,
                )
            }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, notice = "Added rider $name.")
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(busy = false, error = error.message ?: "Could not add rider.")
                    }
                }
        }
    }

    /**
     * No notice on success; the refreshed partner list shows the new duty state.
     */
    fun togglePartnerDuty(partner: OwnerDeliveryPartner) {
        uiState = uiState.copy(busy = true, error = null)
        io.execute {
            // Sends the opposite of the duty state shown. busy is cleared by the refresh that
            // follows.
            runCatching { api.togglePartnerDuty(partner.id, !partner.onDuty) }
                .onSuccess {
                    runOnUiThread {
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Update failed.",
                        )
                    }
                }
        }
    }

    /**
     * The notice is picked from the value before the change: a rider shown as shared is now
     * limited to this store, and the reverse.
     */
    fun toggleRiderSharing(partner: OwnerDeliveryPartner) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.updateRiderSharingAndPin(partner.id, !partner.sharedAcrossStores) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = if (partner.sharedAcrossStores) {
                                "${partner.name} is now restricted to your store only."
                            } else {
                                "${partner.name} can now pick orders across all participating stores."
                            },
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Update failed.",
                        )
                    }
                }
        }
    }

    /**
     * Only the PIN is passed, so the sharing flag is left out of this update.
     */
    fun setRiderPin(partner: OwnerDeliveryPartner, pin: String) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.updateRiderSharingAndPin(partner.id, pin = pin) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = "Updated Rider App PIN for ${partner.name}.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Could not set PIN.",
                        )
                    }
                }
        }
    }

    /**
     * Turns the typed major amount into minor units on the main thread before any network call.
     * For INR, with 2 fraction digits, "12.50" becomes 1250. "12.555" would be 1255.5, which
     * longValueExact rejects, so the user sees the validation error. An unknown currency code or
     * non-numeric text ends up there too.
     */
    fun setRiderEarning(partner: OwnerDeliveryPartner, majorAmount: String) {
        // The currency comes from today's KPIs; before they load, INR is assumed.
        val currency = uiState.todayKpi?.currency ?: "INR"
        val minor = runCatching {
            // coerceAtLeast(0) covers currencies whose defaultFractionDigits is -1, which would
            // otherwise move the decimal point left.
            val scale = Currency.getInstance(currency).defaultFractionDigits.coerceAtLeast(0)
            BigDecimal(majorAmount.trim()).movePointRight(scale).longValueExact()
        }.getOrElse {
            uiState = uiState.copy(error = "Enter a valid earning amount.")
            return
        }

        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.setRiderEarningRate(partner.id, minor) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = "Updated per-delivery earning for ${partner.name}.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Could not update earning.",
                        )
                    }
                }
        }
    }

    /**
     * Sends the rider's payout details; the account holder, account number, IFSC and UPI handle
     * are passed unchanged.
     */
    fun setRiderBank(
        partner: OwnerDeliveryPartner,
        holder: String,
        number: String,
        ifsc: String,
        upiVpa: String,
    ) {
        uiState = uiState.copy(busy = true, error = null, notice = null)
        io.execute {
            runCatching { api.setRiderBank(partner.id, holder, number, ifsc, upiVpa) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            notice = "Saved encrypted Bank & UPI details for ${partner.name}.",
                        )
                        refreshAll()
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(
                            busy = false,
                            error = error.message ?: "Could not save bank details.",
                        )
                    }
                }
        }
    }

    /**
     * Saved synchronously to the vault and applied to state at once; no network call is involved.
     */
    fun savePrinter(cfg: PrinterConfig) {
        vault.savePrinterConfig(cfg)
        uiState = uiState.copy(printer = cfg, notice = "Thermal printer settings saved.")
    }

    /**
     * The receipt bytes are built on the calling thread using the paper width at call time, while
     * the printer settings are read again when the send task runs.
     */
    fun printOrder(order: OwnerOrderItem) {
        val storeName = uiState.sessionInfo?.businessName ?: "Store Console"
        val data = EscPosPrinter.buildOrderReceipt(storeName, order, uiState.printer.paperWidthCols)
        io.execute {
            runCatching { EscPosPrinter.send(this, uiState.printer, data) }
                .onSuccess {
                    runOnUiThread {
                        uiState = uiState.copy(notice = "Printed #${order.orderNo} to thermal printer.")
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        uiState = uiState.copy(error = error.message ?: "Thermal print failed.")
                    }
                }
        }
    }

    /**
     * Prints a sample receipt with the same settings, so the user can check the connection and
     * paper width.
     */
    fun testPrint() {
        val storeName = uiState.sessionInfo?.businessName ?: "Store Console"
        val data = EscPosPrinter.buildTestReceipt(storeName, uiState.printer.paperWidthCols)
        io.execute {
            runCatching { EscPosPrinter.send(this, uiState.printer, data) }
                .onSuccess {
                    runOnUiThread { uiState = uiState.copy(notice = "Test receipt printed.") }
                }
                .onFailure { error ->
                    runOnUiThread { uiState = uiState.copy(error = error.message ?: "Printer test failed.") }
                }
        }
    }

    /**
     * Sends the printer's cash-drawer command through the same send path, so it reaches whatever
     * printer is configured.
     */
    fun kickDrawer() {
        io.execute {
            runCatching { EscPosPrinter.send(this, uiState.printer, EscPosPrinter.cashDrawerBytes()) }
                .onSuccess {
                    runOnUiThread { uiState = uiState.copy(notice = "Cash drawer pulse sent.") }
                }
                .onFailure { error ->
                    runOnUiThread { uiState = uiState.copy(error = error.message ?: "Cash drawer failed.") }
                }
        }
    }

    /**
     * Signs out locally at once: the stored tokens are cleared and the state reset without waiting
     * for the server. The server sign-out runs in the background with no result handling. The base
     * URL and printer setup are kept.
     */
    fun signOut() {
        vault.clearAuth()
        io.execute { api.signOut() }
        uiState = OwnerUiState(baseUrl = uiState.baseUrl, printer = uiState.printer)
    }
}
