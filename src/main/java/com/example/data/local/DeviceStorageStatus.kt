/*
 * Holds one snapshot of device and chat storage figures and derives warning flags and one warning
 * text from them. isAlmostFull and activeWarningText test the same three conditions, so a
 * threshold changed in one must be changed in the other.
 */
package com.example.data.local

data class DeviceStorageStatus(
    val usedBytes: Long = 0L,
    val totalBytes: Long = 1L,
    val freeBytes: Long = 1_000_000_000L,
    val usedFraction: Float = 0f,
    val usedPercent: Int = 0,
    val chatStorageBytes: Long = 0L,
    val chatsDbBytes: Long = 0L,
    val localMessageCount: Int = 0,
    val writeQuotaExceeded: Boolean = false,
) {
    // Between 200 MiB (inclusive) and 500 MiB (exclusive) of free space.
    val isLowWarning500Mb: Boolean
        get() = freeBytes in 209_715_200L until 524_288_000L

    // Below 200 MiB of free space, or writes already rejected.
    val isCriticalWarning200Mb: Boolean
        get() = freeBytes < 209_715_200L || writeQuotaExceeded

    val isAlmostFull: Boolean
        get() = isLowWarning500Mb || isCriticalWarning200Mb || usedFraction >= 0.90f

    val activeWarningText: String?
        get() = when {
            // Critical is tested first, so with 100 MiB free the critical text wins even when
            // usedFraction is also at least 0.90.
            isCriticalWarning200Mb -> CRITICAL_WARNING_TEXT
            isLowWarning500Mb -> LOW_WARNING_TEXT
            // A disk that is 92% used but still has 600 MiB free gets the low text here.
            usedFraction >= 0.90f -> LOW_WARNING_TEXT
            else -> null
        }

    companion object {
        const val LOW_WARNING_TEXT = "Your phone storage is almost full. Delete some old videos to keep chatting."
        const val CRITICAL_WARNING_TEXT = "Storage almost full! New messages may not download. Clear space."
    }
}
