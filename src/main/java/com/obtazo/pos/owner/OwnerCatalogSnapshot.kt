package com.obtazo.pos.owner

// ===== menu (categories + items) =====
data class OwnerCatalogSnapshot(
    val categories: List<OwnerCatalogCategory> = emptyList(),
    val items: List<OwnerCatalogItem> = emptyList()
)
