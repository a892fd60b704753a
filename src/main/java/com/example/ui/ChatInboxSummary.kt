package com.example.ui

/**
 * Snapshot for an inbox list item (last message preview and unread count).
 */
data class ChatInboxSummary(
    val unreadCount: Int,
    val lastMessageFromId: String?,
    val lastMessageDeliveryState: String?,
    val previewText: String,
    val senderName: String?,
    val latestMsgId: String?,
)
