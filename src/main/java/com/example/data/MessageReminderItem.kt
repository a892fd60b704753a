package com.example.data

/** A reminder for a chat message. */
data class MessageReminderItem(
    val id: String,
    val chatId: String,
    val chatTitle: String,
    val messageId: String,
    val previewText: String,
    val remindAtMs: Long,
    val fired: Boolean = false
)
