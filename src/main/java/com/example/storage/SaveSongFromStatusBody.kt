/*
 * Reads song fields off a status, fills in a default artist, and passes them with any embedded
 * audio to saveSongCore.
 */
package com.example.storage

import android.content.Context

import com.example.data.StatusUpdate

/** Saves the song attached to a status into the shared song index.
 *  Fails when the status carries no song title. */
suspend fun SavedMediaManager.saveSongFromStatusInternal(context: Context, status: StatusUpdate): Result<SavedSongEntry> {
    ensureLoaded(context)
    // A null or whitespace-only title returns a failed Result before anything is saved.
    val title = status.songTitle?.trim()?.takeIf { it.isNotBlank() }
        ?: return Result.failure(IllegalStateException("No song attached to this status"))
    // The artist falls back to the status display name, then to OLI OTYA Music when both are
    // blank.
    val artist = status.songArtist?.trim().orEmpty().ifBlank { status.displayName.ifBlank { "OLI OTYA Music" } }
    // Prefer the song's track id, falling back to the status id.
    val entryId = "song_" + (status.songTrackId?.takeIf { it.isNotBlank() } ?: status.id)
    // The status display name is used as the source label.
    return saveSongCore(
        context = context,
        songId = entryId,
        title = title,
        artist = artist,
        previewUrl = status.songPreviewUrl,
        audioB64 = status.songAudioB64,
        artworkUrl = status.songArtworkUrl,
        trackId = status.songTrackId.orEmpty(),
        fromAuthor = status.displayName
    )
}
