package com.obtazo.pos.owner

/**
 * The signed-in session: the active store, the user, and every store the account may switch to.
 */
data class OwnerSessionInfo(
    val businessId: String?,
    val businessSlug: String?,
    val businessName: String?,
    val userId: String?,
    val userName: String?,
    val roles: List<String> = emptyList(),
    val businesses: List<OwnerBusinessChoice> = emptyList(),
)
