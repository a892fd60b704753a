/*
 * Notification message with its audience scope, optional country or user target, and creation time
 * in epoch milliseconds.
 */
package com.example.data

data class TargetedNotificationPayload(
    val id: String = "",
    val scope: String = "ALL",
    val targetCountryCode: String = "",
    val targetUid: String = "",
    val title: String = "",
    val body: String = "",
    val createdAtMs: Long = 0L,
)
