/*
 * Describes an app-update record: latest and minimum versions by name and code, an update link,
 * release notes and a force flag, with a default for every property.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class AppUpdateConfig(
    val active: Boolean = true,
    val latestVersion: String = "",
    val latestVersionCode: Long = 0,
    val minRequiredVersion: String = "1.0",
    val minRequiredVersionCode: Long = 1,
    val updateUrl: String = "",
    val updateMessage: String = "",
    val whatsNewBullets: List<String> = listOf(),
    val isForceUpdate: Boolean = false,
    val updatedAt: Timestamp? = null
)
