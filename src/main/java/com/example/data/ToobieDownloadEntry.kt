package com.example.data

import androidx.annotation.Keep

/** Persisted metadata for a downloaded media file. */
@Keep
data class ToobieDownloadEntry(
    val movieId: String = "",
    val groupId: String = "",
    val title: String = "",
    val groupName: String = "",
    val filePath: String = "",
    val fileSizeLabel: String = "",
    val downloadedAtMs: Long = 0L,
    /** Base64-encoded cipher key for the file. */
    val cipherKeyB64: String = "",
)
