/*
 * Immutable value pairing a numeric version code and version name with a download URL.
 */
package com.obtazo.pos.owner

data class OwnerAppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
)
