/*
 * Casts both items to CinemaMovie and orders them by createdAt milliseconds, largest first, so any
 * other element type throws ClassCastException.
 */
package com.example.data

import java.util.Comparator

// Newest movies first, by creation time.
private class ActiveCinemaMoviesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val movieB = b as CinemaMovie
        val movieA = a as CinemaMovie

        // A missing createdAt becomes 0L, which puts undated movies last.
        val timeB = movieB.createdAt?.toDate()?.time ?: 0L
        val timeA = movieA.createdAt?.toDate()?.time ?: 0L
        return compareValues(timeB, timeA)
    }
}
