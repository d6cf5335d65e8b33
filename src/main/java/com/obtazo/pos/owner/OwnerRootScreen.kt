/*
 * Composes the app's top level. While state.signedIn is false it shows messages and the sign-in
 * flow, which can use a password, a one-time code, or the server's own page in a WebView.
 * Otherwise it shows a store header, messages, a tab row, the chosen tab's body, and the WhatsApp
 * dialog when state asks for it. Data arrives only through OwnerUiState and every action leaves
 * through a callback. The screen itself keeps only UI-local values: the selected tab, typed
 * sign-in fields, and the mode and table the Tables tab passes to the Register. Input and
 * rememberHolder are shared with the other tab files.
 */
package com.obtazo.pos.owner

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.Executor

/**
 * The position of each name must match the indices in the when below (0 Orders through 4 Riders,
 * anything else Settings); reordering this list alone would open the wrong tab.
 */
private val OwnerTabs = listOf("Orders", "Register", "Tables", "Catalogue", "Riders", "Settings")

/**
 * The activity's whole content: the sign-in screen while signed out, otherwise the store's frame
 * with one tab per area. Every change goes back to the activity through its handlers.
 */
@Composable
fun OwnerRootScreen(
    state: OwnerUiState,
    executor: Executor,
    onSignInPassword: (String, String, String, String?) -> Unit,
    onVerifyTwoStep: (String) -> Unit,
    onRequestOtp: (String, String, String?) -> Unit,
    onVerifyOtp: (String, String, String, String?) -> Unit,
    onCaptureWebSession: (String, String, String?) -> Unit,
    onSelectOutlet: (String) -> Unit,
    onSwitchBusiness: (String) -> Unit,
    onRefresh: () -> Unit,
    onMarkReady: (String, String) -> Unit,
    onRingRiders: (String) -> Unit,
    onAutoSelectRider: (String) -> Unit,
    onAssignSpecificRider: (String, String) -> Unit,
    onFreeTable: (String) -> Unit,
    onCartChange: (List<OwnerCartLine>) -> Unit,
    onStartOrder: (String, String?, String?, String?, String?, String?, List<OwnerCartLine>, Boolean, String?, Boolean) -> Unit,
    onClearStartOrderSuccess: () -> Unit,
    onSettleOrder: (String, Long, String) -> Unit,
    onSendExistingOrderToKitchen: (String) -> Unit,
    onTogglePartnerDuty: (OwnerDeliveryPartner) -> Unit,
    onUpdateRiderPin: (OwnerDeliveryPartner, String) -> Unit,
    onDismissMessages: () -> Unit,
    onSetRiderBank: (OwnerDeliveryPartner, String, String, String, String) -> Unit,
    onSaveItem: (String?, String, String?, Long, String?, Boolean, Boolean) -> Unit,
    onSaveCategory: (String) -> Unit,
    onToggleRiderSharing: (OwnerDeliveryPartner) -> Unit,
    onSetRiderEarning: (OwnerDeliveryPartner, String) -> Unit,
    onAddRider: (String, String, String, String, Boolean) -> Unit,
    onPrintOrder: (OwnerOrderItem) -> Unit,
    onVoidOrder: (String, String) -> Unit,
    onUpdateSharing: (Boolean, Boolean) -> Unit,
    onAdjustStock: (String, String, Double, Double?, String?) -> Unit,
    onSavePrinter: (PrinterConfig) -> Unit,
    onTestPrint: () -> Unit,
    onKickDrawer: () -> Unit,
    onSignOut: () -> Unit,
    onShowNotice: (String) -> Unit,
    onOpenWhatsappConnect: () -> Unit,
    onDismissWhatsappConnect: () -> Unit,
    onRefreshWhatsapp: () -> Unit,
    onConnectWhatsapp: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = OwnerCanvas) {
        Column(Modifier.safeDrawingPadding()) {
            // The signed-in-only state below is not composed on this path, so after signing out
            // and in again the tab goes back to Orders and any handed-over table is cleared.
            if (!state.signedIn) {
                Messages(state, onDismissMessages)
                SignInScreen(state, onSignInPassword, onVerifyTwoStep, onRequestOtp, onVerifyOtp, onCaptureWebSession)
                return@Column
            }
            // The index is saved across configuration changes, so rotation keeps the open tab.
            var tab by rememberSaveable { mutableStateOf(0) }
            // The Tables tab hands a dine-in table to the Register.
            val registerMode = rememberSaveable { mutableStateOf<String?>(null) }
            // Register receives these holders themselves, not their values, so it can read or
            // clear what the Tables tab set.
            val registerTable = rememberSaveable { mutableStateOf<String?>(null) }
            StoreHeader(state, onSelectOutlet, onSwitchBusiness, onRefresh, onSignOut)
            Messages(state, onDismissMessages)
            ScrollableTabRow(selectedTabIndex = tab, edgePadding = 8.dp, containerColor = OwnerCanvas) {
                OwnerTabs.forEachIndexed { index, name ->
                    Tab(selected = tab == index, onClick = { tab = index }, text = { Text(name) })
                }
            }
            // Only the chosen tab is composed, so remembered state that lives inside a tab is
            // dropped when the user switches away.
            when (tab) {
                0 -> OrdersTab(
                    state, onMarkReady, onRingRiders, onAutoSelectRider, onAssignSpecificRider,
                    onSettleOrder, onSendExistingOrderToKitchen, onPrintOrder, onVoidOrder,
                )
                1 -> RegisterTab(state, registerMode, registerTable, onCartChange, onStartOrder, onClearStartOrderSuccess)
                // Picking a table sets the mode to dine_in, stores the table id, then moves to the
                // Register tab at index 1.
                2 -> TablesTab(state, onFreeTable) { tableId ->
                    registerMode.value = "dine_in"
                    registerTable.value = tableId
                    tab = 1
                }
                3 -> CatalogueTab(state, onSaveItem, onSaveCategory, onAdjustStock)
                4 -> RidersTab(
                    state, onTogglePartnerDuty, onUpdateRiderPin, onSetRiderEarning, onSetRiderBank,
                    onToggleRiderSharing, onAddRider, onUpdateSharing,
                )
                else -> SettingsTab(
                    state, executor, onSavePrinter, onTestPrint, onKickDrawer, onShowNotice, onOpenWhatsappConnect,
                )
            }
            // The dialog sits after the tab body, so it can appear over any tab.
            if (state.showWhatsAppReconnect) {
                WhatsAppDialog(state, onDismissWhatsappConnect, onRefreshWhatsapp, onConnectWhatsapp)
            }
        }
    }
}

/**
 * Shows notice and error together when both are set; the card turns red whenever an error is
 * present, even if a notice is shown beside it.
 */
@Composable
private fun Messages(state: OwnerUiState, onDismissMessages: () -> Unit) {
    val notice = state.notice
    val error = state.error
    // With neither message set, nothing is drawn and no space is taken.
    if (notice == null && error == null) return
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = if (error != null) PosRedSoft else PosMint),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                notice?.let { Text(it, color = PosGreen, fontSize = 13.sp) }
                error?.let { Text(it, color = PosRed, fontSize = 13.sp) }
            }
            TextButton(onClick = onDismissMessages) { Text("Dismiss") }
        }
    }
}

/**
 * A single-line outlined field used by every form in these screens. Passing a modifier replaces
 * the default fillMaxWidth instead of adding to it, and secret masks the text with dots.
 */
@Composable
internal fun Input(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/**
 * Keeps every typed value saveable so rotation does not wipe the form. The method string picks
 * password, one-time code or the web page, and the two-step and store-choice sections appear on
 * top of whichever method is active when state provides them.
 */
@Composable
private fun SignInScreen(
    state: OwnerUiState,
    onSignInPassword: (String, String, String, String?) -> Unit,
    onVerifyTwoStep: (String) -> Unit,
    onRequestOtp: (String, String, String?) -> Unit,
    onVerifyOtp: (String, String, String, String?) -> Unit,
    onCaptureWebSession: (String, String, String?) -> Unit,
) {
    // Keyed on state.baseUrl, so when the state's URL changes the field is reset to it and any
    // edit typed here is dropped.
    var baseUrl by rememberSaveable(state.baseUrl) { mutableStateOf(state.baseUrl) }
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var storeCode by rememberSaveable { mutableStateOf("") }
    var otp by rememberSaveable { mutableStateOf("") }
    var twoStepCode by rememberSaveable { mutableStateOf("") }
    // "password", "otp" or "web"
    var method by rememberSaveable { mutableStateOf("password") }
    // A blank store code is sent as null; for example "  " becomes null and " ab " becomes "ab".
    val store = storeCode.trim().ifBlank { null }

    // The web page replaces the whole form; its back button returns to the password method, not to
    // OTP.
    if (method == "web") {
        // Trailing slashes are stripped so that appending /login gives exactly one slash. The
        // other methods pass baseUrl and login untrimmed.
        WebSignIn(baseUrl.trim().trimEnd('/'), onCaptureWebSession) { method = "password" }
        return
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Store Console sign-in", color = OwnerInk, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Input("Server URL", baseUrl, { baseUrl = it }, keyboardType = KeyboardType.Uri)
        Input("Login", login, { login = it })
        // The password field exists only in password mode. OTP mode instead shows Send code, the
        // code field and Verify code, in that order.
        if (method == "password") Input("Password", password, { password = it }, secret = true)
        Input("Store code (optional)", storeCode, { storeCode = it })
        if (method == "password") {
            Button(enabled = !state.busy, onClick = { onSignInPassword(baseUrl, login, password, store) }) { Text("Sign in") }
        } else {
            OutlinedButton(enabled = !state.busy, onClick = { onRequestOtp(baseUrl, login, store) }) { Text("Send code") }
            Input("One-time code", otp, { otp = it }, keyboardType = KeyboardType.Number)
            Button(enabled = !state.busy, onClick = { onVerifyOtp(baseUrl, login, otp, store) }) { Text("Verify code") }
        }
        // The two-step section appears whenever a challenge token is present, whatever the method,
        // and sends only the typed code.
        state.twoStepChallengeToken?.let {
            Text(state.twoStepHint.orEmpty(), color = OwnerMuted)
            Input("Verification code", twoStepCode, { twoStepCode = it }, keyboardType = KeyboardType.Number)
            Button(enabled = !state.busy, onClick = { onVerifyTwoStep(twoStepCode) }) { Text("Verify") }
        }
        // Picking a store stores its id as the store code and repeats the current method's first
        // step with it. In OTP mode that step requests a new code; it does not verify the one
        // already typed.
        state.businessChoices?.let { choices ->
            Text("Choose a store", color = OwnerInk, fontWeight = FontWeight.Bold)
            choices.forEach { choice ->
                OutlinedButton(enabled = !state.busy, onClick = {
                    storeCode = choice.id
                    if (method == "otp") onRequestOtp(baseUrl, login, choice.id)
                    else onSignInPassword(baseUrl, login, password, choice.id)
                }) { Text(choice.name) }
            }
        }
        // This button only toggles between password and OTP; the web method is reached only
        // through the button below it.
        TextButton(onClick = { method = if (method == "otp") "password" else "otp" }) {
            Text(if (method == "otp") "Use password instead" else "Use a one-time code")
        }
        TextButton(onClick = { method = "web" }) { Text("Sign in on the web") }
    }
}

/** The server's own sign-in page; once it has set pos_session, the session is taken over. */
@Composable
private fun WebSignIn(baseUrl: String, onCaptureWebSession: (String, String, String?) -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = onBack) { Text("Back to sign-in") }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // JavaScript is turned on because the sign-in page is the server's own web
                    // page.
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Runs after every page load, so the session is picked up on whichever
                        // page follows a successful sign-in. It fires again on each later load
                        // while the cookie stays set.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // The cookie header is split into name and value pairs, for example
                            // "a=1; b=2" gives a to 1 and b to 2. A part with no = maps to an
                            // empty value, and a repeated name keeps its last value.
                            val cookies = CookieManager.getInstance().getCookie(baseUrl).orEmpty()
                                .split(';').associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
                            // With no session cookie yet, or a blank one, the page is left alone
                            // to wait for the next load.
                            val session = cookies["pos_session"]?.ifBlank { null } ?: return
                            onCaptureWebSession(baseUrl, session, cookies["pos_account"]?.ifBlank { null })
                        }
                    }
                    // The factory runs once per view, so the WebView keeps the baseUrl it was
                    // created with even if recomposition passes a new one.
                    loadUrl("$baseUrl/login")
                }
            },
        )
    }
}

/**
 * Shows the active store and user, refresh and sign-out, a progress bar while loading, an update
 * offer, buttons for switching to the account's other stores, and outlet chips.
 */
@Composable
private fun StoreHeader(
    state: OwnerUiState,
    onSelectOutlet: (String) -> Unit,
    onSwitchBusiness: (String) -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    val session = state.sessionInfo
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // "Your Store" shows until session info has loaded.
                Text(session?.businessName ?: "Your Store", color = OwnerInk, fontSize = 20.sp, fontWeight = FontWeight.Black)
                session?.userName?.let { Text(it, color = OwnerMuted, fontSize = 12.sp) }
            }
            // Refresh is disabled while a load runs, so presses cannot queue overlapping reloads;
            // sign-out stays available.
            TextButton(enabled = !state.loading, onClick = onRefresh) { Text("Refresh") }
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp), color = OwnerLeaf)
        state.availableUpdate?.let { update ->
            val uriHandler = LocalUriHandler.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Update ${update.versionName} is available.", Modifier.weight(1f), color = OwnerInk)
                // Any failure to open the download link, such as no app able to handle it, is
                // swallowed and the row stays as it is.
                TextButton(onClick = { runCatching { uriHandler.openUri(update.downloadUrl) } }) { Text("Download update") }
            }
        }
        // The active store is excluded when its id matches either businessId or businessSlug. For
        // example, with id b1 and slug shop, the entries b1 and shop are hidden and b2 is offered.
        val otherStores = session?.businesses.orEmpty().filter { it.id != session?.businessId && it.id != session?.businessSlug }
        if (otherStores.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                otherStores.forEach { store ->
                    OutlinedButton(enabled = !state.busy, onClick = { onSwitchBusiness(store.id) }) { Text("Switch to ${store.name}") }
                }
            }
        }
        // Chips appear only with two or more outlets, since a single outlet leaves nothing to
        // pick.
        if (state.outlets.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                state.outlets.forEach { outlet ->
                    FilterChip(
                        selected = outlet.id == state.selectedOutletId,
                        onClick = { onSelectOutlet(outlet.id) },
                        label = { Text(outlet.name) },
                    )
                }
            }
        }
    }
}

/** Remembered dialog holder, as the card pieces take them. */
@Composable
internal fun <T> rememberHolder() = remember { mutableStateOf<T?>(null) }
