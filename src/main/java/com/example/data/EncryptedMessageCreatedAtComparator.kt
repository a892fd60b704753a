/*
 * Orders encrypted messages oldest first by creation time, and a missing time counts as 0.
 */
package com.example.data

class EncryptedMessageCreatedAtComparator : Comparator<EncryptedMessage> {
    override fun compare(a: EncryptedMessage, b: EncryptedMessage): Int =
        compareValues(a.createdAt?.toDate()?.time ?: 0L, b.createdAt?.toDate()?.time ?: 0L)
}
