/*
 * Keeps the browser's saved links and last visited URL in shared preferences and mirrors them in
 * state flows that the UI can observe. It also stores user-added and user-removed TV channel
 * overrides as JSON strings in the same preferences file. Every method that changes a link first
 * calls load, so the in-memory list is filled from storage, then writes the whole list back as a
 * JSON array. Raw input passes through normalizeUrl before it is stored or fetched, and
 * detectCategory and deriveTitleFromUrl fill in a category and title when the caller leaves them
 * out. Image links can be downloaded on the IO dispatcher and re-encoded as JPEG files under the
 * app's wallpapers folder.
 */
package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A process-wide singleton, so the flows and the loaded flag are shared by every caller in the
 * process.
 */
object LocalLinkBrowserStore {
    private const val PREFS = "ozara_local_link_browser_v1"
    private const val KEY_LINKS = "saved_links_json"
    private const val KEY_LAST_URL = "last_visited_url"
    private const val KEY_LOCAL_TV_ADDED = "local_tv_added_json"
    private const val KEY_LOCAL_TV_REMOVED = "local_tv_removed_json"

    /**
     * Used as the last visited URL when nothing is stored or the stored value is blank.
     */
    const val DEFAULT_START_URL = "https://www.google.com"

    private val _savedLinks = MutableStateFlow<List<LocalSavedLink>>(emptyList())
    val savedLinks: StateFlow<List<LocalSavedLink>> = _savedLinks.asStateFlow()

    private val _lastVisitedUrl = MutableStateFlow(DEFAULT_START_URL)
    val lastVisitedUrl: StateFlow<String> = _lastVisitedUrl.asStateFlow()

    /**
     * Set only after both flows are filled, so preferences are read once per process; later edits
     * go through the flows and are written back.
     */
    @Volatile
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _savedLinks.value = parseLinks(p.getString(KEY_LINKS, null).orEmpty())
        // getString can still return a blank string if one was stored, so ifBlank restores the
        // default start URL.
        _lastVisitedUrl.value = p.getString(KEY_LAST_URL, DEFAULT_START_URL).orEmpty().ifBlank { DEFAULT_START_URL }
        loaded = true
    }

    /**
     * Blank input after normalizing leaves both the flow and storage unchanged; the flow updates
     * at once while apply writes to disk asynchronously.
     */
    fun setLastVisitedUrl(context: Context, url: String) {
        load(context)
        val clean = normalizeUrl(url)
        if (clean.isBlank()) return
        _lastVisitedUrl.value = clean
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_URL, clean)
            .apply()
    }

    fun saveLink(
        context: Context,
        rawUrl: String,
        title: String = "",
        category: LocalLinkCategory? = null
    ): LocalSavedLink? {
        load(context)
        val normalized = normalizeUrl(rawUrl)
        if (normalized.isBlank()) return null
        // ALL is never stored as a link category, so an explicit or detected ALL becomes WEB.
        val resolvedCat = (category ?: detectCategory(normalized)).let { cat ->
            if (cat == LocalLinkCategory.ALL) LocalLinkCategory.WEB else cat
        }
        // A blank or whitespace-only title is replaced with one derived from the URL, such as
        // example.com • clip.mp4.
        val cleanTitle = title.trim().ifBlank { deriveTitleFromUrl(normalized) }
        // The id joins the current time with a random suffix from 100 to 999, so links saved in
        // the same millisecond will most likely still get different ids.
        val item = LocalSavedLink(
            id = "lnk_${System.currentTimeMillis()}_${(100..999).random()}",
            title = cleanTitle,
            url = normalized,
            category = resolvedCat,
            createdAtMs = System.currentTimeMillis()
        )
        // Newest first, replacing any earlier entry for the same URL, capped at 200.
        val updated = listOf(item) + _savedLinks.value.filterNot {
            it.url.equals(normalized, ignoreCase = true)
        }
        // Once the list passes 200 entries the oldest ones are dropped, so a 201st save evicts the
        // last item.
        _savedLinks.value = updated.take(200)
        persistLinks(context, _savedLinks.value)
        return item
    }

    fun removeLink(context: Context, linkId: String) {
        load(context)
        // An unknown id leaves the list unchanged, but it is still written back.
        _savedLinks.value = _savedLinks.value.filterNot { it.id == linkId }
        persistLinks(context, _savedLinks.value)
    }

    fun clearAllLinks(context: Context) {
        load(context)
        _savedLinks.value = emptyList()
        persistLinks(context, _savedLinks.value)
    }

    fun normalizeUrl(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        val lower = trimmed.lowercase(Locale.US)
        if (lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("rtsp://") || lower.startsWith("data:image/")
        ) {
            return trimmed
        }
        // Input that doesn't look like a host name is turned into a web search.
        if (trimmed.contains(" ") || !trimmed.contains(".")) {
            // URLEncoder turns spaces into plus signs, so cat videos gives q=cat+videos; if
            // encoding throws, the raw text is used unencoded.
            return "https://www.google.com/search?q=${
                runCatching { URLEncoder.encode(trimmed, "UTF-8") }.getOrDefault(trimmed)
            }"
        }
        return "https://$trimmed"
    }

    /**
     * Checks run in order and the first match wins, so a URL like image.mp4 is TV_STREAM, not
     * WALLPAPER. The stream checks use contains and can match anywhere in the URL, including the
     * query. Most image checks use endsWith, so a query string after .jpg falls through to the
     * later checks.
     */
    fun detectCategory(url: String): LocalLinkCategory {
        val lower = url.lowercase(Locale.US)
        return when {
            lower.contains(".m3u8") || lower.contains(".mpd") || lower.contains(".mp4") ||
                lower.contains(".ts") || lower.contains("freetv.studio") ||
                lower.contains("/live/") || lower.contains("/embed/") ->
                LocalLinkCategory.TV_STREAM
            // && binds tighter than ||, so image and format= must both appear for that clause to
            // match.
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                lower.endsWith(".webp") || lower.contains("image") && lower.contains("format=") ||
                lower.startsWith("data:image/") ->
                LocalLinkCategory.WALLPAPER
            lower.contains(".apk") || lower.contains("drive.google.com/file/") ||
                lower.contains("drive.google.com/uc") ->
                LocalLinkCategory.APK_UPDATE
            else -> LocalLinkCategory.WEB
        }
    }

    fun deriveTitleFromUrl(url: String): String = runCatching {
        val uri = URI(url)
        val host = (uri.host.orEmpty()).removePrefix("www.")
        val path = uri.path.orEmpty().trimEnd('/').substringAfterLast('/').take(24)
        when {
            host.isNotBlank() && path.isNotBlank() -> "$host • $path"
            host.isNotBlank() -> host
            else -> url.take(36)
        }
    }.getOrDefault(url.take(36))

    /**
     * On success it returns the absolute path of the saved file. Every failure, whether network,
     * HTTP status, empty body or undecodable data, comes back as a failed Result rather than being
     * thrown.
     */
    suspend fun downloadImageToLocalWallpaper(context: Context, rawUrl: String): Result<String> =
        withContext(Dispatchers.IO) {
            val cleanUrl = normalizeUrl(rawUrl)
            if (cleanUrl.isBlank()) {
                return@withContext Result.failure(IllegalArgumentException("Enter a valid image link"))
            }
            try {
                val appCtx = context.applicationContext
                val dir = File(appCtx.filesDir, "wallpapers").apply { if (!exists()) mkdirs() }
                // The name uses the current time, so each download creates a new file; the .jpg
                // extension matches the JPEG re-encoding below.
                val outFile = File(dir, "browser_wp_${System.currentTimeMillis()}.jpg")
                val connection = URL(cleanUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android 14; Mobile) AppleWebKit/537.36")
                connection.setRequestProperty("Accept", "image/*,*/*;q=0.8")
                // A non-2xx status stops here before any body is read; redirects are followed by
                // the connection itself.
                if (connection.responseCode !in 200..299) {
                    val err = connection.responseCode
                    connection.disconnect()
                    throw IllegalStateException("HTTP $err while downloading image")
                }
                val data = connection.inputStream.use { it.readBytes() }
                connection.disconnect()
                if (data.isEmpty()) {
                    throw IllegalStateException("Empty response from link")
                }
                // Decoding confirms the bytes are a picture; anything BitmapFactory cannot decode
                // yields null and a readable error.
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    ?: throw IllegalStateException("Link does not point to a valid picture (JPG/PNG/WEBP)")
                // Whatever the source format was, the picture is saved as JPEG at quality 90.
                FileOutputStream(outFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                }
                // Once compressed, the bitmap is no longer needed, so its pixel memory is released
                // before returning.
                bitmap.recycle()
                Result.success(outFile.absolutePath)
            } catch (e: Exception) {
                Result.failure(e)
            } catch (e: OutOfMemoryError) {
                Result.failure(e)
            }
        }

    /**
     * Returns the channels the user added and the ids of channels they removed; either one is
     * empty when nothing is stored or the JSON cannot be parsed. Unlike the link methods, it reads
     * preferences directly with no in-memory cache.
     */
    fun loadLocalTvOverrides(context: Context): Pair<List<TvChannel>, Set<String>> {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val added = parseTvChannels(p.getString(KEY_LOCAL_TV_ADDED, null).orEmpty())
        val removed = parseStringSet(p.getString(KEY_LOCAL_TV_REMOVED, null).orEmpty())
        return added to removed
    }

    /**
     * Both overrides are replaced together in one editor. A null url or embedUrl is stored as an
     * empty string, which parseTvChannels reads back as null.
     */
    fun saveLocalTvOverrides(
        context: Context,
        added: List<TvChannel>,
        removedIds: Set<String>
    ) {
        val arr = JSONArray()
        added.forEach { ch ->
            arr.put(
                JSONObject().apply {
                    put("id", ch.id)
                    put("name", ch.name)
                    put("url", ch.url.orEmpty())
                    put("embedUrl", ch.embedUrl.orEmpty())
                    put("category", ch.category.name)
                    put("country", ch.country)
                    put("description", ch.description)
                }
            )
        }
        val remArr = JSONArray()
        removedIds.forEach { remArr.put(it) }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCAL_TV_ADDED, arr.toString())
            .putString(KEY_LOCAL_TV_REMOVED, remArr.toString())
            .apply()
    }

    /**
     * Rewrites the full list each time, and stores the category by enum name so parseLinks can
     * restore it with valueOf.
     */
    private fun persistLinks(context: Context, list: List<LocalSavedLink>) {
        val arr = JSONArray()
        list.forEach { item ->
            arr.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("url", item.url)
                    put("category", item.category.name)
                    put("createdAtMs", item.createdAtMs)
                }
            )
        }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LINKS, arr.toString())
            .apply()
    }

    /**
     * Malformed JSON yields an empty list. Entries that are not objects or have a blank url are
     * skipped, and an unknown category name falls back to WEB. The derived title is used only when
     * the title key is missing, not when it is stored empty.
     */
    private fun parseLinks(raw: String): List<LocalSavedLink> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val cat = runCatching {
                        LocalLinkCategory.valueOf(o.optString("category", LocalLinkCategory.WEB.name))
                    }.getOrDefault(LocalLinkCategory.WEB)
                    val url = o.optString("url")
                    if (url.isBlank()) continue
                    add(
                        LocalSavedLink(
                            id = o.optString("id"),
                            title = o.optString("title", deriveTitleFromUrl(url)),
                            url = url,
                            category = cat,
                            createdAtMs = o.optLong("createdAtMs", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * A channel is kept only if it has a non-blank id and name and at least one of url or
     * embedUrl. An unknown category becomes ENTERTAINMENT, and a missing country or description
     * defaults to Global or an empty string.
     */
    private fun parseTvChannels(raw: String): List<TvChannel> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    val name = o.optString("name")
                    val url = o.optString("url").ifBlank { null }
                    val embed = o.optString("embedUrl").ifBlank { null }
                    val cat = runCatching {
                        TvCategory.valueOf(o.optString("category", TvCategory.ENTERTAINMENT.name))
                    }.getOrDefault(TvCategory.ENTERTAINMENT)
                    if (id.isBlank() || name.isBlank()) continue
                    if (url == null && embed == null) continue
                    add(
                        TvChannel(
                            id = id,
                            name = name,
                            url = url,
                            embedUrl = embed,
                            category = cat,
                            country = o.optString("country", "Global"),
                            description = o.optString("description", "")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Entries are trimmed, blank ones are dropped and duplicates collapse in the set; JSON that
     * cannot be parsed gives an empty set.
     */
    private fun parseStringSet(raw: String): Set<String> {
        if (raw.isBlank()) return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
        }.getOrDefault(emptySet())
    }
}
