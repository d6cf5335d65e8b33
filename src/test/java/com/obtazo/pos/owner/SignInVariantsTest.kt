/*
 * Exercises the alternative sign-in paths end to end against the stub: a two-step email code,
 * choosing among stores that share one login, a one-time code, and sign-in through a web page. The
 * web test plays the page's part itself by posting the login form and copying the returned cookies
 * into the WebView cookie store. It then fires the page-finished callback by hand so the app takes
 * over the session.
 */
package com.obtazo.pos.owner

import android.webkit.CookieManager
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInVariantsTest : OwnerTestBase() {
    @Test
    fun twoStepCodeCompletesSignIn() {
        signIn("secure@greenleaf.test", "secure-pass")
        waitFor("Enter the 6-digit code sent via email (s***@greenleaf.test).")
        // The expected code is read from the stub that issued it.
        type("Verification code", OwnerStub.code())
        click("Verify")
        waitFor("Green Leaf Cafe")
    }

    @Test
    fun choosingOneOfTwoStoresSignsInThereAndSwitchesBack() {
        signIn("multi@stores.test", "multi-pass")
        waitFor("Multiple stores match this account. Choose one below.")
        click("Blue Bay Kitchen")
        // After Blue Bay Kitchen is picked, the other matching store is offered as a switch
        // target, and switching flips the offer back.
        waitFor("Switch to Green Leaf Cafe")
        click("Switch to Green Leaf Cafe")
        waitFor("Switch to Blue Bay Kitchen")
        waitFor("Switched active store.")
    }

    @Test
    fun oneTimeCodeSignsIn() {
        click("Use a one-time code")
        type("Server URL", OwnerStub.url)
        type("Login", "owner@greenleaf.test")
        click("Send code")
        waitFor("Verification code sent to owner@greenleaf.test.")
        type("One-time code", OwnerStub.code())
        click("Verify code")
        waitFor("Green Leaf Cafe")
    }

    @Test
    fun webSignInTakesTheSessionCookie() {
        type("Server URL", OwnerStub.url)
        click("Sign in on the web")
        // What the page's form does: the server sets the session cookies in the WebView.
        val conn = URL("${OwnerStub.url}/login").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("login=owner%40greenleaf.test&password=leaf-pass".toByteArray()) }
        // Each Set-Cookie header is stored for the stub URL, so the WebView holds the same cookies
        // a real form post would leave.
        conn.headerFields["Set-Cookie"]!!.forEach { CookieManager.getInstance().setCookie(OwnerStub.url, it) }
        rule.waitForIdle()
        val webView = findWebView(rule.activity.window.decorView)!!
        // Robolectric loads no page, so onPageFinished is called on the UI thread directly, which
        // is the hook that lets the app pick up the cookie session.
        rule.runOnUiThread { shadowOf(webView).webViewClient.onPageFinished(webView, "${OwnerStub.url}/login") }
        waitFor("Green Leaf Cafe")
    }

    /**
     * Depth-first search of the view tree for the first WebView, returning null when none exists.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
