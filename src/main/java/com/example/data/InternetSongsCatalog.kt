/*
 * Holds a fixed in-memory list of ten tracks and filters it by a substring query. Every track
 * streams from an https sample URL. Each carries a text trackId, unlike the numeric ids that
 * fetchFromItunes produces. None has artworkUrl, so all keep the null default. search is the
 * fallback InternetMusicRepository uses when the remote search returns nothing, and getSongs hands
 * out the same list unfiltered.
 */
package com.example.data

object InternetSongsCatalog {
    // Tracks are streamed directly from public internet URLs (no local asset files are used).
    private val songs = listOf(
        InternetSong(
            title = "Faded",
            artist = "Alan Walker",
            genre = "Electronic",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
            trackId = "aw_faded"
        ),
        InternetSong(
            title = "Spectre",
            artist = "Alan Walker",
            genre = "Electronic",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3",
            trackId = "aw_spectre"
        ),
        InternetSong(
            title = "Alone",
            artist = "Alan Walker",
            genre = "Electronic",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-3.mp3",
            trackId = "aw_alone"
        ),
        InternetSong(
            title = "On My Way",
            artist = "Alan Walker & Sabrina Carpenter",
            genre = "Pop",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-4.mp3",
            trackId = "aw_onmyway"
        ),
        InternetSong(
            title = "Darkside",
            artist = "Alan Walker",
            genre = "Electronic",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-5.mp3",
            trackId = "aw_darkside"
        ),
        InternetSong(
            title = "Unity",
            artist = "TheFatRat",
            genre = "Gaming",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-6.mp3",
            trackId = "tfr_unity"
        ),
        InternetSong(
            title = "Fade",
            artist = "Alan Walker",
            genre = "Dance",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-7.mp3",
            trackId = "aw_fade"
        ),
        InternetSong(
            title = "Lily",
            artist = "Alan Walker",
            genre = "Pop",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-8.mp3",
            trackId = "aw_lily"
        ),
        InternetSong(
            title = "Ignite",
            artist = "Alan Walker & K-391",
            genre = "Dance",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-9.mp3",
            trackId = "aw_ignite"
        ),
        InternetSong(
            title = "Diamond Heart",
            artist = "Alan Walker",
            genre = "Pop",
            sampleUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-10.mp3",
            trackId = "aw_diamond"
        )
    )

    /**
     * Returns the shared list itself, not a copy; callers see it read-only through the List type.
     */
    fun getSongs(): List<InternetSong> = songs

    /**
     * Matches a case-insensitive substring in the title, artist or genre. For example, "fade"
     * matches both "Faded" and "Fade", and "pop" matches the three Pop-genre tracks.
     */
    fun search(query: String): List<InternetSong> {
        val lowered = query.trim().lowercase()
        // An empty or whitespace-only query means no filter, so all ten tracks come back.
        if (lowered.isBlank()) return songs
        // Results keep the list order. For example, "walker" keeps nine tracks and drops only
        // Unity by TheFatRat.
        return songs.filter {
            it.title.lowercase().contains(lowered) ||
                it.artist.lowercase().contains(lowered) ||
                it.genre.lowercase().contains(lowered)
        }
    }
}
