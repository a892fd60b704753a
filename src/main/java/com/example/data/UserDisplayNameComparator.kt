/*
 * Orders users alphabetically by display name, ignoring case.
 */
package com.example.data

class UserDisplayNameComparator : Comparator<UserPublic> {
    override fun compare(a: UserPublic, b: UserPublic): Int =
        compareValues(
            a.displayName.lowercase(),
            b.displayName.lowercase(),
        )
}
