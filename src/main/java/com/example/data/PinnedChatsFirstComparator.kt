/*
 * Pinned chats sort first: because b is compared before a and false sorts before true, a pinned
 * chat comes ahead of an unpinned one.
 */
package com.example.data

class PinnedChatsFirstComparator(private val repository: MobiChatRepository) : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int =
        compareValues(repository.pinnedChatIds.containsKey(b.id), repository.pinnedChatIds.containsKey(a.id))
}
