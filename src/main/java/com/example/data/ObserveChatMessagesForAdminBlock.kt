/*
 * Streams a chat's newest Firestore messages into a producer scope. Each snapshot becomes an
 * oldest-first list, and the listener is unregistered when the channel closes.
 */
package com.example.data

import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal class ObserveChatMessagesForAdminBlock(
    private val chatId: String,
    private val repository: MobiChatRepository,
) : suspend (ProducerScope<List<EncryptedMessage>>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<List<EncryptedMessage>>) {
        // A blank chat id or no signed-in user yields one empty list, and then the channel ends.
        if (chatId.isBlank() || repository.auth.currentUser == null) {
            scope.trySend(emptyList()); scope.close(); return
        }
        val query = repository.db.collection("chats")
            .document(chatId)
            .collection("messages")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(40) // newest 40 only
        val reg = query.addSnapshotListener { snap, err ->
            if (err != null) {
                scope.trySend(emptyList())
                return@addSnapshotListener
            }
            // The query returns newest first, so reversing puts the 40 kept messages in
            // chronological order.
            val msgs = snap?.documents?.map { repository.toEncryptedMessage(it, chatId) }
                ?.reversed() ?: emptyList()
            scope.trySend(msgs)
        }
        scope.awaitClose { reg.remove() }
    }
}
