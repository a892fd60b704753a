/*
 * Comparator that ranks saved media by save timestamp, largest first.
 */
package com.example.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders saved media newest first when the library is refreshed. */
class RefreshSavedMediaNewestFirst : Comparator<SavedMediaEntry> {
    /**
     * Passing b before a reverses ascending order, and equal timestamps compare as zero.
     */
    override fun compare(a: SavedMediaEntry, b: SavedMediaEntry): Int =
        compareValues(b.savedAtMs, a.savedAtMs)
}
