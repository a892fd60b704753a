/*
 * Comparator that ranks saved media by savedAtMs, with larger values first.
 */
package com.example.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders saved media newest first after a chat attachment has been saved. */
class SaveChatMediaNewestFirst : Comparator<SavedMediaEntry> {
    /**
     * Reversed argument order yields descending timestamps, and equal values compare as zero.
     */
    override fun compare(a: SavedMediaEntry, b: SavedMediaEntry): Int =
        compareValues(b.savedAtMs, a.savedAtMs)
}
