/*
 * Casts both items to CinemaMovie and sorts them by createdAt milliseconds in descending order, so
 * any other element type throws ClassCastException.
 */
package com.example.data

import java.util.Comparator

// Newest movies first, by creation time.
private class GroupCinemaMoviesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val movieB = b as CinemaMovie
        val movieA = a as CinemaMovie

        val timeB = movieB.createdAt?.toDate()?.time ?: 0L
        val timeA = movieA.createdAt?.toDate()?.time ?: 0L
        // Arguments are swapped: with timeA 1000 and timeB 2000 the result is positive, so b sorts
        // first.
        return compareValues(timeB, timeA)
    }
}
