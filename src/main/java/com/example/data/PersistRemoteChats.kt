/*
 * Hands a remote chat list unchanged to the repository's persistChatsToPhone.
 */
package com.example.data

internal suspend fun MobiChatRepository.persistRemoteChats(remoteList: List<ChatRoom>) {
    persistChatsToPhone(remoteList)
}
