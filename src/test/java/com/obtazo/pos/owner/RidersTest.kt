package com.obtazo.pos.owner

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RidersTest : OwnerTestBase() {
    /**
     * Reads a rider's stored row from the server.
     */
    private fun rider(id: String) = OwnerStub.find("partners", id)

    private fun riders() {
        signedIn()
        click("Riders")
        waitFor("Arun Kumar")
    }

    @Test
    fun dutyToggleFlipsTheCard() {
        riders()
        clickOn("rider-rider-bala", "Go on duty")
        // waitOn is scoped to the card, so another rider's label cannot satisfy it.
        waitOn("rider-rider-bala", "Go off duty")
        waitOn("rider-rider-bala", "ON DUTY")
        assertTrue(rider("rider-bala").getBoolean("onDuty"))
    }

    @Test
    fun pinSetChangesTheLabel() {
        riders()
        clickOn("rider-rider-bala", "Set PIN")
        type("PIN", "2468")
        click("Save")
        waitOn("rider-rider-bala", "Change PIN")
        assertEquals("2468", rider("rider-bala").getString("pin"))
    }

    @Test
    fun earningIsTypedInMajorUnits() {
        riders()
        clickOn("rider-rider-arun", "Earning")
        // The earning is typed in major units, so 45.50 must be stored as 4550 minor.
        type("Earning per delivery", "45.50")
        click("Save")
        waitFor("Updated per-delivery earning for Arun Kumar.")
        assertEquals(4550, rider("rider-arun").getInt("earningPerDeliveryMinor"))
        clickOn("rider-rider-arun", "Earning")
        // Three decimals (4.555) do not fit two minor digits.
        type("Earning per delivery", "4.555")
        click("Save")
        // The input is rejected and the stored 4550 is left unchanged.
        waitFor("Enter a valid earning amount.")
        assertEquals(4550, rider("rider-arun").getInt("earningPerDeliveryMinor"))
    }

    @Test
    fun bankDetailsReachTheServer() {
        riders()
        clickOn("rider-rider-arun", "Bank")
        type("Account holder", "Arun Kumar")
        type("Account number", "001122334455")
        // The IFSC is typed in lower case but must be stored upper-cased. The UPI ID is kept as
        // typed.
        type("IFSC", "hdfc0001234")
        type("UPI ID", "arun@upi")
        click("Save")
        waitFor("Saved encrypted Bank & UPI details for Arun Kumar.")
        val bank = rider("rider-arun").getJSONObject("bank")
        assertEquals("HDFC0001234", bank.getString("ifscCode"))
        assertEquals("arun@upi", bank.getString("upiVpa"))
    }

    @Test
    fun addedRiderAppears() {
        riders()
        type("Rider name", "Dina Paul")
        type("Rider phone", "9855555555")
        // The vehicle number shows upper-cased, and a new rider is shown on duty.
        type("Vehicle number", "ka05gh1111")
        type("Rider PIN", "1357")
        click("Save rider")
        waitFor("9855555555 · KA05GH1111 · On duty")
    }

    @Test
    fun sharingSwitchesAreSaved() {
        riders()
        rule.onNode(hasTestTag("Share riders globally")).performClick()
        waitFor("Updated shared rider network permissions.")
        assertTrue(OwnerStub.business().getJSONObject("sharing").getBoolean("shareRidersGlobally"))
        // The per-rider switch is found by its tag inside Arun's card.
        rule.onNode(hasTestTag("Share across stores") and hasAnyAncestor(hasTestTag("rider-rider-arun"))).performClick()
        waitFor("Arun Kumar can now pick orders across all participating stores.")
        assertTrue(rider("rider-arun").getBoolean("sharedAcrossStores"))
        // Only the chosen rider is shared. Bala stays unshared.
        assertFalse(rider("rider-bala").getBoolean("sharedAcrossStores"))
    }
}
