/*
 * Holds one message queued for a chat, to be sent at sendAtMs.
 */
package com.example.data

data class ScheduledMessageItem(
    val id: String,
    val chatId: String,
    val chatTitle: String,
    val text: String,
    val sendAtMs: Long,
    val createdAtMs: Long,
)
