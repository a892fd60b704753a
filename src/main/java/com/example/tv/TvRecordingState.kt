package com.example.tv

import com.example.storage.SavedMediaEntry

/**
 * Snapshot of an in-progress (or just-finished) TV recording. Pure data.
 */
data class TvRecordingState(
    val isRecording: Boolean = false,
    val isSaving: Boolean = false,
    val channelId: String = "",
    val channelName: String = "",
    /** Seconds since recording started. */
    val elapsedSec: Long = 0L,
    /** Total bytes written so far. */
    val fileBytes: Long = 0L,
    /** Entry of the most recently saved recording; null if there is none. */
    val lastSavedEntry: SavedMediaEntry? = null,
    /** Error to report, or null when there is none. */
    val error: String? = null,
)
