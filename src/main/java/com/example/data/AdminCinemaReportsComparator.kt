/*
 * Casts both items to CinemaReport and orders them by their most recent timestamp in milliseconds,
 * largest first, so any other element type throws ClassCastException.
 */
package com.example.data

import java.util.Comparator

// Newest reports first, by update time, falling back to creation time.
private class AdminCinemaReportsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val reportB = b as CinemaReport
        val reportA = a as CinemaReport

        // updatedAt takes priority over createdAt; a report with neither counts as 0L.
        val timeB = reportB.updatedAt?.toDate()?.time ?: reportB.createdAt?.toDate()?.time ?: 0L
        val timeA = reportA.updatedAt?.toDate()?.time ?: reportA.createdAt?.toDate()?.time ?: 0L
        return compareValues(timeB, timeA)
    }
}
