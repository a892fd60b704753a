/*
 * Orders announcements newest first because b is compared before a; a missing time counts as zero
 * and sorts last.
 */
package com.example.data

internal class ObserveAnnouncementsComparator : Comparator<Announcement> {
    override fun compare(a: Announcement, b: Announcement): Int {
        val cb = b.createdAt?.toDate()?.time ?: 0L
        val ca = a.createdAt?.toDate()?.time ?: 0L
        return compareValues(cb, ca)
    }
}
