package com.example.storage

// ================= TYPES =================

data class ToobieDownloadProgress(
    val movieId: String,
    val progressPercent: Int,           // 0-100
    val downloadedBytes: Long,
    val totalBytes: Long,
    val statusText: String,
    val isDownloading: Boolean,
    val errorMessage: String? = null
)
