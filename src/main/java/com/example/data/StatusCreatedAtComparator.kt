/*
 * Sorts status updates newest first; a missing createdAt counts as 0 and sorts last.
 */
package com.example.data

/**
 * The arguments are swapped (b before a), which makes the order descending.
 */
class StatusCreatedAtComparator : Comparator<StatusUpdate> {
    override fun compare(a: StatusUpdate, b: StatusUpdate): Int =
        compareValues(
            b.createdAt?.toDate()?.time ?: 0L,
            a.createdAt?.toDate()?.time ?: 0L,
        )
}
