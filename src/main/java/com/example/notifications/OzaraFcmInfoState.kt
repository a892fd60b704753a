/*
 * Holds one immutable snapshot of push-messaging settings, token, permission, Play services and
 * sync status; every field has a default, so an empty instance can be built first and later states
 * made with copy.
 */
package com.example.notifications

/**
 * Defaults mean unset: empty strings and lists, a zero timestamp and a null lastError, though
 * autoInitEnabled and notificationsEnabled start true.
 */
data class OzaraFcmInfoState(
    val projectId: String = "",
    val applicationId: String = "",
    val gcmSenderId: String = "",
    val databaseId: String = "",
    val packageName: String = "",
    val token: String = "",
    val tokenUpdatedAtMs: Long = 0L,
    val isRefreshingToken: Boolean = false,
    val autoInitEnabled: Boolean = true,
    val metricsExportEnabled: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val postNotificationsGranted: Boolean = false,
    val playServicesInstalled: Boolean = false,
    val playServicesVersion: String = "",
    val subscribedTopics: List<String> = emptyList(),
    val channels: List<OzaraFcmChannelInfo> = emptyList(),
    val receivedMessages: List<OzaraFcmMessageLog> = emptyList(),
    val eventLog: List<String> = emptyList(),
    val firestoreSyncStatus: String = "Not synced yet",
    val lastError: String? = null
)
