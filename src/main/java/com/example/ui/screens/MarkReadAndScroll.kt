/*
 * Reports unread incoming messages, then animates the list to its last item when any exist.
 */
package com.example.ui.screens

suspend fun markReadAndScroll(
    unreadIncomingMessages: List<com.example.data.EncryptedMessage>,
    onMarkRead: (List<com.example.data.EncryptedMessage>) -> Unit,
    messagesList: List<com.example.data.EncryptedMessage>,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
    if (unreadIncomingMessages.isNotEmpty()) {
        onMarkRead(unreadIncomingMessages)
    }
    // lastIndex is -1 when empty.
    if (messagesList.isNotEmpty()) {
        listState.animateScrollToItem(messagesList.lastIndex)
    }
}
