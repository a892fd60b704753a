/*
 * Orders universal messages by creation time, oldest first.
 */
package com.example.data

class MobiChatRepositoryRemoteSortComparator : Comparator<UniversalMessage> {
    override fun compare(a: UniversalMessage, b: UniversalMessage): Int {
        // A missing timestamp counts as 0, so such messages come before later-dated ones.
        val tA = (a.createdAt?.toDate()?.time ?: 0L)
        val tB = (b.createdAt?.toDate()?.time ?: 0L)
        return tA.compareTo(tB)
    }
}
