/*
 * Refines another room comparator, so rooms it ties are ordered newest first by update time, then
 * creation time, with 0 if both are missing.
 */
package com.example.data

class RoomUpdatedTimeTieBreaker(private val previous: Comparator<ChatRoom>) : Comparator<ChatRoom> {
    override fun compare(a: ChatRoom, b: ChatRoom): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        fun timeOf(room: ChatRoom): Long =
            (room.updatedAt?.toDate() ?: room.createdAt?.toDate())?.time ?: 0L
        return compareValues(timeOf(b), timeOf(a))
    }
}
