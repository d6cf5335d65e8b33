/*
 * Drives the owner app's sign-in screen against the stub server, covering password success, a
 * server error that stays until dismissed, session restore across relaunch, a rejected session
 * forcing sign-out, and explicit sign-out.
 */
package com.obtazo.pos.owner

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class SignInTest : OwnerTestBase() {
    @Test
    fun passwordSignInShowsTheStore() {
        signIn()
        waitFor("Green Leaf Cafe")
        node("Orders").assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsTheServersErrorUntilDismissed() {
        signIn(password = "wrong")
        waitFor("Invalid login or password.")
        click("Dismiss")
        waitGone("Invalid login or password.")
    }

    @Test
    fun relaunchRestoresTheSessionAndA401SignsOut() {
        signedIn()
        rule.activityRule.scenario.recreate()
        waitFor("Green Leaf Cafe")
        // Resetting the stub leaves the saved session unrecognised, so the next relaunch must fall
        // back to sign-in with the expiry message.
        OwnerStub.call("POST", "/stub/reset")
        rule.activityRule.scenario.recreate()
        waitFor("Session expired. Please sign in again.")
        node("Sign in").assertIsDisplayed()
    }

    @Test
    fun signOutReturnsToSignIn() {
        signedIn()
        click("Sign out")
        waitFor("Sign in")
        // Relaunching after sign-out checks that no session survives.
        rule.activityRule.scenario.recreate()
        waitFor("Sign in")
    }
}
