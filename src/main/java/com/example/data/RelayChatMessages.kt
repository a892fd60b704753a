/*
 * Stores relayed remote messages on the phone under a chat label.
 */
package com.example.data

internal suspend fun relayChatMessages(
    repository: MobiChatRepository,
    chatId: String,
    remoteMsgs: List<EncryptedMessage>,
    uid: String,
) {
    // A failed or null title lookup uses the chat id instead.
    val chatLabel = runCatching { repository.localChatDao.getChatTitleById(chatId) }.getOrNull() ?: chatId
    repository.persistRelayedMessagesToPhone(chatId, chatLabel, remoteMsgs, uid)
}
