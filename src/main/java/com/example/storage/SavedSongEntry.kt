package com.example.storage

// ── Model ────────────────────────────────────────────────────────────────────

data class SavedSongEntry(
    val id: String,
    val title: String,
    val artist: String,
    val localPath: String,        // path of the saved audio file
    val previewUrl: String?,      // remote preview URL
    val artworkUrl: String?,      // album art URL
    val trackId: String,
    val savedAtMs: Long,
    val fromAuthor: String = "",  // who saved/shared this song
)
