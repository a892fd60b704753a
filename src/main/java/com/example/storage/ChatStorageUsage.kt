/*
 * Immutable per-chat storage record: message count, total bytes, and video, photo and voice bytes.
 */
package com.example.storage

data class ChatStorageUsage(
    val chatId: String,
    val title: String,
    val messageCount: Int,
    val totalBytes: Long,
    val videoBytes: Long,
    val photoBytes: Long,
    val voiceBytes: Long
)
