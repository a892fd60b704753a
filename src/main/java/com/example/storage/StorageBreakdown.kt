/*
 * Holds per-category storage sizes in bytes, zero by default, with their sum.
 */
package com.example.storage

data class StorageBreakdown(
    val chatsDbBytes: Long = 0L,
    val imagesBytes: Long = 0L,
    val videoBytes: Long = 0L,
    val voiceBytes: Long = 0L,
    val audioBytes: Long = 0L,
    val docsBytes: Long = 0L,
    val savedBytes: Long = 0L,
    val cacheBytes: Long = 0L
) {
    /**
     * Recomputed on each read, so copy() results stay consistent.
     */
    val totalBytes: Long
        get() = chatsDbBytes + imagesBytes + videoBytes + voiceBytes + audioBytes + docsBytes + savedBytes + cacheBytes
}
