/*
 * Adapts a ChatRoom-list collector so it can receive local chat entities, converting each emitted
 * list before passing it downstream. Every entity except the shared room becomes a ChatRoom built
 * from its decoded member uids, preview fields and update time.
 */
package com.example.data

import com.example.data.local.LocalChatEntity
import com.example.data.local.LocalMessageEntity

import kotlinx.coroutines.flow.FlowCollector

class MyChatsMapCollector(
    private val downstream: FlowCollector<List<ChatRoom>>,
    private val uid: String
) : FlowCollector<List<LocalChatEntity>> {
    override suspend fun emit(value: List<LocalChatEntity>) {
        // The shared "universal" room is left out of the user's own chats
        downstream.emit(value.filterNot { it.id == "universal" }.map { entity ->
            val memberUids = LocalMessageEntity.decodeStringList(entity.memberUidsJson)
            ChatRoom(
                id = entity.id,
                title = entity.title,
                lastMessagePreview = entity.lastMessagePreview,
                lastSenderId = entity.lastSenderId,
                memberUids = (memberUids + uid).distinct(),
                chatType = entity.chatType,
                updatedAt = Timestamp.fromMillis(entity.updatedAtMs)
            )
        })
    }
}
