/*
 * Orders users alphabetically by lowercased display name; the root locale keeps the order
 * independent of device language.
 */
package com.example.data

import java.util.Locale

internal class ObserveAllUsersForAdminComparator : Comparator<UserPublic> {
    override fun compare(a: UserPublic, b: UserPublic): Int {
        val va = a.displayName.lowercase(Locale.ROOT)
        val vb = b.displayName.lowercase(Locale.ROOT)
        return compareValues(va, vb)
    }
}
