/*
 * Lowers both display names before comparing, so names differing only in case tie at zero.
 */
package com.example.data

/**
 * Orders users by display name, case-insensitively.
 */
class DisplayNameComparator : Comparator<UserPublic> {
    override fun compare(a: UserPublic, b: UserPublic): Int {
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
