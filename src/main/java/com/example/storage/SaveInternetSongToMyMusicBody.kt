/*
 * Turns an internet result into a stable song id and hands its fields to saveSongCore, with no
 * embedded audio.
 */
package com.example.storage

import android.content.Context

import com.example.data.InternetSong

/**
 * Saves an internet search result into the My Music library, keyed by its track id
 * (or a hash of title and artist when the track id is blank).
 */
suspend fun SavedMediaManager.saveInternetSongToMyMusicInternal(context: Context, song: InternetSong): Result<SavedSongEntry> {
    ensureLoaded(context)
    // With a blank track id, the same title and artist always hash to the same entry id. The blank
    // track id is still passed as trackId.
    val stableId = "song_" + (song.trackId.ifBlank { "${song.title}_${song.artist}".hashCode().toString() })
    return saveSongCore(
        context = context,
        songId = stableId,
        title = song.title,
        artist = song.artist,
        previewUrl = song.sampleUrl,
        audioB64 = null,
        artworkUrl = song.artworkUrl,
        trackId = song.trackId,
        fromAuthor = "Internet Music"
    )
}
