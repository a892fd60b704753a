/*
 * Runs one message sync for a chat and always frees its in-flight slot, even if the sync throws or
 * is cancelled.
 */
package com.example.ui

import com.example.data.ChatRoom
import com.example.data.syncChatMessagesOnce

internal suspend fun syncChatRoomOnce(
    model: MobiChatViewModel,
    chat: ChatRoom,
    inFlightChatIds: MutableSet<String>
) {
    try {
        model.repository.syncChatMessagesOnce(chat.id, model.currentUserId)
    } finally {
        inFlightChatIds.remove(chat.id)
    }
}
