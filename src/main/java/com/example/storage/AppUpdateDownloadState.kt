/*
 * Immutable snapshot of an app update download; every field has a default, so a bare constructor
 * call gives an idle, empty state.
 */
package com.example.storage

data class AppUpdateDownloadState(
    val isDownloading: Boolean = false,
    val isPaused: Boolean = false,
    val isReadyToInstall: Boolean = false,
    val progressPercent: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val statusText: String = "",
    val downloadedApkPath: String? = null,
    val errorMessage: String? = null
)
