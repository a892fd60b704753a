/*
 * Describes one pending media upload: its preview bytes, its progress value and the optional
 * coroutine Job running it.
 */
package com.example.ui.screens

import kotlinx.coroutines.Job

data class PendingMediaUpload(
    val id: String,
    val label: String,
    val isImage: Boolean,
    val previewBytes: ByteArray,
    val progress: Float,
    val job: Job?
)
