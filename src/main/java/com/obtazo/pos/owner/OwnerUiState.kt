/*
 * Gathers everything the owner screens show into one immutable value, with a default for every
 * field, so a bare instance stands for a signed-out, idle screen. Being a data class, it gets a
 * copy method that returns a new value with only the named fields changed.
 */
package com.obtazo.pos.owner

/**
 * Nullable fields default to null and lists to empty, so a default instance has no tokens, outlet
 * selection, orders or two-step challenge. Catalog, storeConfig and printer default instead to
 * their own no-argument instances.
 */
data class OwnerUiState(
    val signedIn: Boolean = false,
    val baseUrl: String = "https://backend.example",
    val sessionToken: String? = null,
    val accountToken: String? = null,
    val sessionInfo: OwnerSessionInfo? = null,
    val outlets: List<OwnerOutlet> = emptyList(),
    val selectedOutletId: String? = null,
    val todayKpi: OwnerTodayKpi? = null,
    val orders: List<OwnerOrderItem> = emptyList(),
    val onlineQueue: List<OwnerOrderItem> = emptyList(),
    val partners: List<OwnerDeliveryPartner> = emptyList(),
    val sharing: OwnerSharingSettings? = null,
    val catalog: OwnerCatalogSnapshot = OwnerCatalogSnapshot(),
    val tables: List<OwnerFloorTable> = emptyList(),
    val cart: List<OwnerCartLine> = emptyList(),
    val storeConfig: OwnerStoreConfig = OwnerStoreConfig(),
    val lastCreatedOrder: OwnerOrderItem? = null,
    val printer: PrinterConfig = PrinterConfig(),
    val businessChoices: List<OwnerBusinessChoice>? = null,
    val twoStepChallengeToken: String? = null,
    val twoStepHint: String? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
    val availableUpdate: OwnerAppUpdateInfo? = null,
    val whatsappStatus: OwnerWhatsAppStatus? = null,
    val showWhatsAppReconnect: Boolean = false,
)
