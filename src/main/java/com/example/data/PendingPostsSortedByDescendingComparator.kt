/*
 * Orders pending group posts newest first.
 */
package com.example.data

import java.util.Comparator

internal class PendingPostsSortedByDescendingComparator : Comparator<PendingGroupPost> {
    /**
     * Swapped arguments give descending order; a null createdAt counts as 0L and sorts last.
     */
    override fun compare(a: PendingGroupPost, b: PendingGroupPost): Int =
        compareValues(
            b.createdAt?.toDate()?.time ?: 0L,
            a.createdAt?.toDate()?.time ?: 0L,
        )
}
