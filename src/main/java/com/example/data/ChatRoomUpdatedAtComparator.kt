/*
 * Sorts chat rooms by most recent update first, with rooms lacking updatedAt treated as 0 and
 * placed last.
 */
package com.example.data

class ChatRoomUpdatedAtComparator : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int =
        compareValues(
            b.updatedAt?.toDate()?.time ?: 0L,
            a.updatedAt?.toDate()?.time ?: 0L,
        )
}
