/*
 * Searches for songs online and returns up to 25 deduplicated tracks from the iTunes Search API.
 * If the remote call yields nothing, it falls back to the fixed in-memory catalog. searchSongs
 * moves the work onto the IO dispatcher, so the blocking OkHttp call in fetchFromItunes runs off
 * the caller's thread. Every failure inside the fetch, from HTTP errors to malformed JSON, becomes
 * an empty list, and that empty list is the only signal that triggers the fallback.
 */
package com.example.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A large list of tracks from the internet.
 * Results are first sought from the iTunes Search API (a large selection); on an error or an empty
 * answer the local fallback catalogue is used.
 */
object InternetMusicRepository {
    private val httpClient = OkHttpClient()

    /**
     * Runs on Dispatchers.IO, so it can be called from any coroutine context, including the main
     * one.
     */
    suspend fun searchSongs(query: String): List<InternetSong> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        // A blank query falls back to a default artist search.
        val effectiveQuery = cleanQuery.ifBlank { "Alan Walker" }
        val remote = fetchFromItunes(effectiveQuery)
        if (remote.isNotEmpty()) {
            remote
        } else {
            // The fallback gets cleanQuery, not effectiveQuery, so a blank query that finds
            // nothing remotely returns the whole catalog instead of only that artist.
            InternetSongsCatalog.search(cleanQuery)
        }
    }

    private fun fetchFromItunes(term: String): List<InternetSong> {
        return try {
            // Encoding keeps spaces and symbols in the term from breaking the query string, e.g.
            // "On My Way" becomes On+My+Way.
            val encodedTerm = URLEncoder.encode(term, "UTF-8")
            val request = Request.Builder()
                .url("https://itunes.apple.com/search?term=$encodedTerm&media=music&entity=song&limit=25")
                .header("Accept", "application/json")
                .get()
                .build()

            // use closes the response even when one of the early empty returns below is taken.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use emptyList()
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use emptyList()

                val root = JSONObject(body)
                // A response without a results array counts as no results, not as an error.
                val results = root.optJSONArray("results") ?: return@use emptyList()
                val tracks = ArrayList<InternetSong>(results.length())
                val dedupeKey = HashSet<String>()

                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    val title = item.optString("trackName").trim()
                    val artist = item.optString("artistName").trim()
                    val genre = item.optString("primaryGenreName").trim().ifBlank { "Music" }
                    val sampleUrl = item.optString("previewUrl").trim()
                    // Artwork is optional: a URL that is not https becomes null rather than
                    // dropping the track.
                    val artworkUrl = item.optString("artworkUrl100")
                        .trim()
                        .takeIf { it.startsWith("https://") }
                    // A missing or non-positive trackId becomes an empty string, which matches the
                    // InternetSong default.
                    val trackId = item.optLong("trackId", 0L).takeIf { it > 0L }?.toString().orEmpty()

                    // A track is kept only with a title, an artist and an https preview URL that
                    // can be streamed.
                    if (title.isBlank() || artist.isBlank() || !sampleUrl.startsWith("https://")) continue

                    val key = "${title.lowercase()}|${artist.lowercase()}"
                    // The key ignores case, so a second "faded|alan walker" in any casing is
                    // skipped and the first one in result order wins.
                    if (!dedupeKey.add(key)) continue

                    tracks += InternetSong(
                        title = title,
                        artist = artist,
                        genre = genre,
                        sampleUrl = sampleUrl,
                        trackId = trackId,
                        artworkUrl = artworkUrl
                    )
                }

                tracks
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

}
