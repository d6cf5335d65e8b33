/*
 * Base for UI tests of OwnerMainActivity on a tall 900x2400 dp screen. Before each test the server
 * is reset. The helpers find nodes by text, optionally inside a test-tagged card, and wait up to
 * 15 s for text to appear or go. signedIn chains sign-in with waits that prove the home screen and
 * its orders have loaded.
 */
package com.obtazo.pos.owner

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Drives OwnerMainActivity against the stand-in server, as a user would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w900dp-h2400dp")
abstract class OwnerTestBase {
    /**
     * The compose rule launches OwnerMainActivity for every test.
     */
    @get:Rule
    val rule = createAndroidComposeRule<OwnerMainActivity>()

    /**
     * The reset runs before each test, so state changes made by earlier tests do not carry over.
     */
    @Before
    fun resetStub() {
        OwnerStub.call("POST", "/stub/reset")
    }

    /**
     * Several nodes can share a text, so the first match is used.
     */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring).onFirst()

    /** The button [label] on the card tagged [tag]. */
    fun clickOn(tag: String, label: String) {
        // performScrollTo fails if the node is not inside a scrollable.
        rule.onNode(hasText(label) and hasAnyAncestor(hasTestTag(tag))).performScrollTo().performClick()
    }

    fun waitOn(tag: String, text: String) {
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag(tag))).fetchSemanticsNodes().isNotEmpty() }
    }

    fun type(label: String, value: String) {
        node(label).performTextReplacement(value)
    }

    fun click(text: String, substring: Boolean = false) {
        // Unlike clickOn, a failed scroll is ignored, so nodes outside scrollables can still be
        // clicked.
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun waitFor(text: String, substring: Boolean = false) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitGone(text: String, substring: Boolean = false) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
    }

    fun signIn(login: String = "owner@greenleaf.test", password: String = "leaf-pass") {
        type("Server URL", OwnerStub.url)
        type("Login", login)
        type("Password", password)
        click("Sign in")
    }

    /**
     * Waits for the store name, the orders header and order #1004 so every list is filled before a
     * test acts.
     */
    fun signedIn() {
        signIn()
        waitFor("Green Leaf Cafe")
        waitFor("Recent orders")
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("#1004", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
