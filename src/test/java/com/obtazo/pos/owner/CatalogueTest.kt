package com.obtazo.pos.owner

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueTest : OwnerTestBase() {
    /**
     * Waiting for a known item name makes sure the catalogue has loaded before any card is tagged
     * or clicked.
     */
    private fun catalogue() {
        signedIn()
        click("Catalogue")
        waitFor("Filter Coffee")
    }

    @Test
    fun quickStockTracksAnUntrackedItem() {
        catalogue()
        waitFor("Not tracked")
        // clickOn finds the button only inside the card tagged catalog-item-coffee. Other cards'
        // "+10" buttons cannot be hit.
        clickOn("catalog-item-coffee", "+10")
        waitFor("10.0 on hand")
        // Quick stock on an untracked item must also switch tracking on at the server, not only
        // change the count.
        assertTrue(OwnerStub.find("items", "item-coffee").getBoolean("trackStock"))
        clickOn("catalog-item-coffee", "-1")
        waitFor("9.0 on hand")
    }

    @Test
    fun wastageWithAReorderLevelMakesTheItemLow() {
        catalogue()
        clickOn("catalog-item-lime", "Stock")
        click("wastage")
        // Lime starts at 40 on hand, so wastage of 35 leaves 5.0. That is below the reorder level
        // of 8, so the card reads "Low".
        type("Quantity", "35")
        type("Reorder level", "8")
        click("Save stock")
        waitFor("Low · 5.0 on hand")
    }

    @Test
    fun addedItemKeepsItsSkuAndPrice() {
        catalogue()
        click("Add item")
        type("Item name", "Paneer Roll")
        click("Meals")
        type("Price", "95.50")
        type("SKU", "ML-09")
        click("Save item")
        // The price typed as 95.50 in major units is expected back as 9550 minor.
        waitFor("Meals · ${formatPosMoney("INR", 9550)} · SKU: ML-09")
    }

    @Test
    fun switchingAvailabilityOffShowsOut() {
        catalogue()
        // The availability switch has no label, so it is matched as the only toggleable node
        // inside the dosa card.
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("catalog-item-dosa"))).performClick()
        waitFor("Updated 'Masala Dosa'.")
        waitFor("Out")
        assertFalse(OwnerStub.find("items", "item-dosa").getBoolean("available"))
    }

    @Test
    fun addedCategoryCanBeChosenForAnItem() {
        catalogue()
        type("New category", "Desserts")
        click("Add category")
        waitFor("Added category 'Desserts'.")
        clickOn("catalog-item-coffee", "Edit")
        waitFor("Desserts")
        click("Desserts")
        click("Save item")
        waitFor("Desserts · ${formatPosMoney("INR", 6000)} · SKU: DR-01")
    }

    @Test
    fun lowAndOutRules() {
        // Only tracking, on-hand, reorder level and availability vary. Every other constructor
        // value is fixed.
        fun item(track: Boolean, onHand: Double?, reorder: Double? = null, available: Boolean = true) =
            OwnerCatalogItem("i", null, null, "I", null, "pc", 100, 0, false, track, available, onHand, reorder)
        // With no reorder level, 5.0 counts as low but 5.5 does not. Zero and negatives are not
        // low, because they count as out.
        assertEquals(listOf(true, false, false, false), listOf(5.0, 5.5, 0.0, -1.0).map { item(true, it).isLowStock })
        assertTrue(item(true, 7.0, 8.0).isLowStock)
        assertFalse(item(false, 1.0).isLowStock)
        assertFalse(item(true, null).isLowStock)
        // Out means tracked with on-hand at or below zero. A tracked item with a null count is not
        // out.
        assertEquals(listOf(true, true, false, false), listOf(0.0, -2.0, 0.5, null).map { item(true, it).isOutOfStock })
        // An unavailable item is out even when stock is untracked and plentiful.
        assertTrue(item(false, 50.0, available = false).isOutOfStock)
        assertFalse(item(false, 0.0).isOutOfStock)
    }
}
