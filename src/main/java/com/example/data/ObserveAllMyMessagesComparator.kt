/*
 * Orders messages oldest first by creation time; a missing timestamp counts as zero and sorts
 * first.
 */
package com.example.data

internal class ObserveAllMyMessagesComparator : Comparator<EncryptedMessage> {
    override fun compare(a: EncryptedMessage, b: EncryptedMessage): Int {
        val ta = a.createdAt?.toDate()?.time ?: 0L
        val tb = b.createdAt?.toDate()?.time ?: 0L
        return compareValues(ta, tb)
    }
}
