/*
 * Room row for one chat in local_chats, keyed by id; memberUidsJson defaults to an empty JSON
 * array string.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_chats")
data class LocalChatEntity(
    @PrimaryKey val id: String,
    val chatType: String,
    val title: String,
    val lastMessagePreview: String,
    val lastSenderId: String? = null,
    val updatedAtMs: Long = 0L,
    val memberUidsJson: String = "[]",
)
