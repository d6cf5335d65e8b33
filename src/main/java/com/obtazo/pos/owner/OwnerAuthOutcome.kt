/*
 * Sealed result of an owner auth step: a business list to choose from, a two-step challenge, or a
 * signed-in state, so a when must cover all three.
 */
package com.obtazo.pos.owner

sealed class OwnerAuthOutcome {
    data class MultipleBusinesses(val businesses: List<OwnerBusinessChoice>) : OwnerAuthOutcome()
    data class TwoStepRequired(
        val challengeToken: String,
        val channel: String,
        val maskedTarget: String,
    ) : OwnerAuthOutcome()

    data class SignedIn(
        val businessId: String?,
        val businessName: String?,
    ) : OwnerAuthOutcome()
}
