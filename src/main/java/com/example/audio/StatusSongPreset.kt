/*
 * Built-in status tunes: a track id, the note frequencies in Hz and the length of each note in ms.
 * SavedMediaManager renders a preset to a WAV file when a song has no downloadable audio.
 */
package com.example.audio

enum class StatusSongPreset(val id: String, val notesHz: List<Double>, val stepMs: Long) {
    MOBI_CHILL("mobi_chill", listOf(523.25, 659.25, 783.99, 659.25, 587.33, 698.46, 880.0, 698.46), 320L)
}
