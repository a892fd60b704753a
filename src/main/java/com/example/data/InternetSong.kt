/*
 * One playable track; trackId defaults to empty and artwork to null.
 */
package com.example.data

data class InternetSong(
    val title: String,
    val artist: String,
    val genre: String,
    val sampleUrl: String,
    val trackId: String = "",
    val artworkUrl: String? = null
)
