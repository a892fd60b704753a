/*
 * Comparator ordering saved songs by savedAtMs, largest first.
 */
package com.example.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders saved songs newest first after a song has been saved. */
class SaveSongCoreNewestFirst : Comparator<SavedSongEntry> {
    /**
     * Arguments are swapped to sort descending, and equal timestamps return zero.
     */
    override fun compare(a: SavedSongEntry, b: SavedSongEntry): Int =
        compareValues(b.savedAtMs, a.savedAtMs)
}
