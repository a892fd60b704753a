/*
 * Sorts users by display name, ignoring case; lowercase() uses locale-invariant rules, so the
 * order is the same on every device.
 */
package com.example.ui

import com.example.data.UserPublic

import kotlin.comparisons.compareValues

object DisplayNameComparator : Comparator<UserPublic> {
    override fun compare(a: UserPublic, b: UserPublic): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
