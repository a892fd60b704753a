/*
 * Comparator that ranks saved media entries by savedAtMs, newest timestamps first.
 */
package com.example.storage

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders saved media newest first after a status's media has been saved. */
class SaveStatusToPhoneNewestFirst : Comparator<SavedMediaEntry> {
    /**
     * Comparing b against a gives descending order, and identical timestamps yield zero.
     */
    override fun compare(a: SavedMediaEntry, b: SavedMediaEntry): Int =
        compareValues(b.savedAtMs, a.savedAtMs)
}
