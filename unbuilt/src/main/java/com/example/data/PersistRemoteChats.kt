/*
 * Hands a remote chat list unchanged to the repository's persistChatsToPhone.
 */
package com.example.data

private suspend fun MobiChatRepository.persistRemoteChats(remoteList: List<ChatRoom>) {
    persistChatsToPhone(remoteList)
}
