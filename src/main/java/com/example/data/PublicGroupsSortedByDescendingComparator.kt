/*
 * Comparator for ranking chat rooms by size.
 */
package com.example.data

import java.util.Comparator

/** Orders groups by member count, largest first. */
internal class PublicGroupsSortedByDescendingComparator : Comparator<ChatRoom> {
    /**
     * Equal member counts return 0, so stable sorts keep input order.
     */
    override fun compare(a: ChatRoom, b: ChatRoom): Int =
        compareValues(b.memberUids.size, a.memberUids.size)
}
