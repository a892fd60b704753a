/*
 * Comparator that ranks saved songs by save timestamp, largest first.
 */
package com.example.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders saved songs newest first when the library is refreshed. */
class RefreshSavedSongsNewestFirst : Comparator<SavedSongEntry> {
    /**
     * Swapping the arguments to compareValues reverses ascending order, and ties return zero.
     */
    override fun compare(a: SavedSongEntry, b: SavedSongEntry): Int =
        compareValues(b.savedAtMs, a.savedAtMs)
}
