/*
 * Stores an instant as epoch seconds plus nanoseconds and converts to and from java.util.Date at
 * millisecond precision. Ordering compares seconds first and nanoseconds only on a tie.
 */
package com.example.data

import androidx.annotation.Keep
import java.util.Date

/**
 * Point in time stored as whole seconds since epoch plus nanoseconds.
 */
@Keep
data class Timestamp(
    val seconds: Long = 0L,
    val nanoseconds: Int = 0
) : Comparable<Timestamp> {

    /** Build from a java.util.Date. */
    constructor(date: Date) : this(
        seconds     = date.time / 1000L,
        nanoseconds = ((date.time % 1000L).toInt().coerceAtLeast(0)) * 1_000_000
    )

    /** Convert to java.util.Date for UI formatting. */
    fun toDate(): Date = Date(seconds * 1000L + nanoseconds / 1_000_000L)

    /**
     * Example: (5, 900_000_000) sorts before (6, 0) because the seconds differ, so nanoseconds are
     * never consulted.
     */
    override fun compareTo(other: Timestamp): Int {
        val secCmp = seconds.compareTo(other.seconds)
        return if (secCmp != 0) secCmp else nanoseconds.compareTo(other.nanoseconds)
    }

    /**
     * Both factories go through the Date constructor, so nanoseconds are always whole
     * milliseconds; fromMillis(1234) gives seconds 1 and nanoseconds 234_000_000.
     */
    companion object {
        /** Current time. */
        fun now(): Timestamp = Timestamp(Date())

        /** From epoch milliseconds (System.currentTimeMillis()). */
        fun fromMillis(ms: Long): Timestamp = Timestamp(Date(ms))
    }
}
