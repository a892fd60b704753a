/*
 * Record of one reported message for admin review; createdAtMs defaults to construction time in
 * epoch milliseconds.
 */
package com.example.data

data class AdminReportedItem(
    val id: String,
    val chatId: String,
    val messageId: String,
    val senderId: String,
    val senderName: String,
    val preview: String,
    val reason: String,
    val createdAtMs: Long = System.currentTimeMillis()
)
