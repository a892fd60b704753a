/*
 * Casts both items to CinemaApplication and orders them by their latest known time in
 * milliseconds, largest first, so any other element type throws ClassCastException.
 */
package com.example.data

import java.util.Comparator

// Newest applications first, by update time, falling back to creation time.
private class MyCinemaApplicationsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val appB = b as CinemaApplication
        val appA = a as CinemaApplication

        val timeB = appB.updatedAt?.toDate()?.time ?: appB.createdAt?.toDate()?.time ?: 0L
        val timeA = appA.updatedAt?.toDate()?.time ?: appA.createdAt?.toDate()?.time ?: 0L
        // Swapped arguments give the descending order: with timeA 1000 and timeB 2000 the result
        // is positive, so b sorts first.
        return compareValues(timeB, timeA)
    }
}
