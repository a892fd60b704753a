/*
 * Keeps an on-device library of saved media files and saved songs, held in two StateFlows and
 * stored as one JSON index in the app's files directory. refresh rebuilds both lists from that
 * index and drops entries whose files no longer exist; ensureLoaded runs it on first use. Every
 * change takes lock, replaces a list, then rewrites the whole index through persistIndexLocked.
 * The public suspend save functions move blocking work onto Dispatchers.IO, and saveSongCore gets
 * audio from base64, an HTTP download or a generated WAV tone before recording the song.
 * openOrShareSavedFile hands a saved file to other apps through a FileProvider URI.
 */
package com.example.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.example.audio.StatusSongPreset
import com.example.data.InternetSong
import com.example.data.StatusUpdate
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SavedMediaManager {
    private const val SAVED_SUBDIR = "OliOtyaSaved"
    private const val INDEX_FILE = "oli_otya_saved_index.json"

    /**
     * Monitor for every read-modify-write of the two lists and the index file; each
     * persistIndexLocked call shown here runs while holding it.
     */
    internal val lock = Any()
    /**
     * Volatile so ensureLoaded can read it without the lock; set true even after a parse failure,
     * so a corrupt index is not re-read on every ensureLoaded call.
     */
    @Volatile private var loaded = false

    /**
     * Written only inside lock within this object; observers get the read-only savedMedia view.
     */
    internal val _savedMedia = MutableStateFlow<List<SavedMediaEntry>>(emptyList())
    val savedMedia: StateFlow<List<SavedMediaEntry>> = _savedMedia.asStateFlow()

    private val _savedSongs = MutableStateFlow<List<SavedSongEntry>>(emptyList())
    val savedSongs: StateFlow<List<SavedSongEntry>> = _savedSongs.asStateFlow()

    /**
     * Reloads both lists from disk and checks the entries again each time, so files deleted
     * outside the app drop out of the flows. A missing index gives two empty lists; a parse error
     * leaves the current lists unchanged.
     */
    fun refresh(context: Context) {
        synchronized(lock) {
            val indexFile = File(context.filesDir, INDEX_FILE)
            if (!indexFile.exists()) {
                _savedMedia.value = emptyList()
                _savedSongs.value = emptyList()
                loaded = true
                return
            }
                val media = mutableListOf<SavedMediaEntry>()
                val songs = mutableListOf<SavedSongEntry>()
                try {
                    val root = JSONObject(indexFile.readText(Charsets.UTF_8))
                    val mediaArr = root.optJSONArray("media") ?: JSONArray()
                    for (i in 0 until mediaArr.length()) {
                        val o = mediaArr.optJSONObject(i) ?: continue
                        val path = o.optString("localPath")
                        // Media entries need an existing file. sizeBytes is taken from the file on
                        // disk rather than from the stored field, so it reflects the file's
                        // current length.
                        if (path.isBlank() || !File(path).exists()) continue
                        media.add(
                            SavedMediaEntry(
                                id = o.optString("id"),
                                title = o.optString("title"),
                                kind = o.optString("kind"),
                                sourceType = o.optString("sourceType"),
                                localPath = path,
                                contentUri = o.optString("contentUri").takeIf { it.isNotBlank() },
                                mimeType = o.optString("mimeType", "application/octet-stream"),
                                sizeBytes = File(path).length(),
                                savedAtMs = o.optLong("savedAtMs", 0L),
                                subtitle = o.optString("subtitle")
                            )
                        )
                    }
                    val songsArr = root.optJSONArray("songs") ?: JSONArray()
                    for (i in 0 until songsArr.length()) {
                        val o = songsArr.optJSONObject(i) ?: continue
                        val path = o.optString("localPath")
                        // A blank stored URL becomes null, the reverse of persistIndexLocked
                        // writing a null URL as an empty string.
                        val previewUrl = o.optString("previewUrl").takeIf { it.isNotBlank() }
                        // Keep songs that still have a local file or can be streamed from their preview URL
                        if (!((path.isNotBlank() && File(path).exists()) || previewUrl != null)) continue
                        songs.add(
                            SavedSongEntry(
                                id = o.optString("id"),
                                title = o.optString("title"),
                                artist = o.optString("artist"),
                                localPath = path,
                                previewUrl = previewUrl,
                                artworkUrl = o.optString("artworkUrl").takeIf { it.isNotBlank() },
                                trackId = o.optString("trackId"),
                                savedAtMs = o.optLong("savedAtMs", 0L),
                                fromAuthor = o.optString("fromAuthor")
                            )
                        )
                    }
                } catch (_: Exception) {
                    // Returns before the assignments below, so on any JSON error the flows keep
                    // their earlier contents and the index file is not touched.
                    loaded = true
                    return
                }
                // Newest first; entries without savedAtMs default to 0 and sort to the end.
                _savedMedia.value = media.sortedByDescending { it.savedAtMs }
                _savedSongs.value = songs.sortedByDescending { it.savedAtMs }
                loaded = true
            }

    }

    /**
     * The check runs outside lock, so two first calls at once can both run refresh, one after the
     * other under lock.
     */
    internal fun ensureLoaded(context: Context) {
        if (!loaded) refresh(context)
    }

    /**
     * Serializes the current flow values, not what is on disk, and replaces the whole index in a
     * single writeText. Null contentUri, previewUrl and artworkUrl are written as empty strings.
     */
    internal fun persistIndexLocked(context: Context) {
        val root = JSONObject()
        val mediaArr = JSONArray()
        _savedMedia.value.forEach { e ->
            mediaArr.put(
                JSONObject().apply {
                    put("id", e.id)
                    put("title", e.title)
                    put("kind", e.kind)
                    put("sourceType", e.sourceType)
                    put("localPath", e.localPath)
                    put("contentUri", e.contentUri ?: "")
                    put("mimeType", e.mimeType)
                    put("sizeBytes", e.sizeBytes)
                    put("savedAtMs", e.savedAtMs)
                    put("subtitle", e.subtitle)
                }
            )
        }
        val songsArr = JSONArray()
        _savedSongs.value.forEach { s ->
            songsArr.put(
                JSONObject().apply {
                    put("id", s.id)
                    put("title", s.title)
                    put("artist", s.artist)
                    put("localPath", s.localPath)
                    put("previewUrl", s.previewUrl ?: "")
                    put("artworkUrl", s.artworkUrl ?: "")
                    put("trackId", s.trackId)
                    put("savedAtMs", s.savedAtMs)
                    put("fromAuthor", s.fromAuthor)
                }
            )
        }
        root.put("media", mediaArr)
        root.put("songs", songsArr)
        File(context.filesDir, INDEX_FILE).writeText(root.toString(), Charsets.UTF_8)
    }

    private fun savedDir(context: Context): File {
        val dir = File(context.filesDir, SAVED_SUBDIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Creates filesDir/OLI OTYA/Media/<folderName> when needed. The result of mkdirs is not
     * checked, so a failure shows up later as an exception when a file is written there.
     */
    internal fun organizedSavedSubDir(context: Context, folderName: String): File {
        val dir = File(File(context.filesDir, "OLI OTYA/Media"), folderName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Swaps each character outside letters, digits, dot, underscore and hyphen for an underscore,
     * strips underscores at either end and keeps 56 characters. For example, "Hi There!_Bo"
     * becomes "Hi_There__Bo", and "???" becomes empty and then fallbackPrefix.
     */
    internal fun sanitizeFileName(raw: String, fallbackPrefix: String): String {
        val clean = raw.replace(Regex("[^a-zA-Z0-9._\\-]"), "_")
            .trim('_')
            .take(56)
        return clean.ifBlank { fallbackPrefix }
    }

    /**
     * Moves the blocking save onto Dispatchers.IO so callers may start it from the main thread.
     */
    suspend fun saveStatusToPhone(context: Context, status: StatusUpdate): Result<SavedMediaEntry> =
        withContext(Dispatchers.IO) {
            saveStatusToPhoneInternal(context, status)
        }

    suspend fun saveChatMediaToPhone(
        context: Context,
        messageId: String,
        messageType: String,
        fileName: String?,
        mimeType: String?,
        bytes: ByteArray,
        subtitle: String = "Saved from Chat"
    ): Result<SavedMediaEntry> = withContext(Dispatchers.IO) {
        saveChatMediaToPhoneInternal(context, bytes, messageType, fileName, mimeType, messageId, subtitle)
    }

    /**
     * Audio sources are tried in order: inline base64, then an http(s) download of previewUrl,
     * then a tone built from the preset that matches trackId (also when the download fails). Any
     * other exception, such as invalid base64, is returned as Result.failure.
     */
    internal fun saveSongCore(
        context: Context,
        songId: String,
        title: String,
        artist: String,
        previewUrl: String?,
        audioB64: String?,
        artworkUrl: String?,
        trackId: String,
        fromAuthor: String
    ): Result<SavedSongEntry> = try {
        var bytes: ByteArray? = null
        var ext = "m4a"
        if (!audioB64.isNullOrBlank()) {
            bytes = Base64.decode(audioB64, Base64.NO_WRAP)
        } else if (!previewUrl.isNullOrBlank() && (previewUrl.startsWith("http://") || previewUrl.startsWith("https://"))) {
            // A non-2xx status, a null body or an unreachable host gives null, which leaves bytes
            // unset so the tone fallback can run; use closes the response in every case.
            val response = runCatching {
                httpClient.newCall(Request.Builder().url(previewUrl).get().build()).execute().use { resp ->
                    if (resp.isSuccessful) resp.body?.bytes() else null
                }
            }.getOrNull()
            if (response != null && response.isNotEmpty()) {
                bytes = response
                // A URL containing ".mp3" anywhere gets the mp3 extension; every other URL gets
                // m4a.
                ext = if (previewUrl.lowercase().contains(".mp3")) "mp3" else "m4a"
            }
        }
        // Without downloaded audio, fall back to a tone generated from the matching preset
        if (bytes == null || bytes.isEmpty()) {
            // A trackId with no matching preset falls back to MOBI_CHILL.
            val preset = StatusSongPreset.entries.firstOrNull { it.id == trackId } ?: StatusSongPreset.MOBI_CHILL
            if (preset.notesHz.isNotEmpty()) {
                bytes = buildPresetWavBytes(preset)
                ext = "wav"
            }
        }
        // The name comes from title and artist; when another song's entry already holds that
        // file, the song id is added so the two songs keep their own files.
        val safeName = sanitizeFileName("${title}_$artist", "OLI_OTYA_Song")
        val organizedDir = organizedSavedSubDir(context, "OLI OTYA Audio")
        var organizedFile = File(organizedDir, "$safeName.$ext")
        if (_savedSongs.value.any { it.localPath == organizedFile.absolutePath && it.id != songId }) {
            organizedFile = File(organizedDir, "${safeName}_${sanitizeFileName(songId, "id")}.$ext")
        }
        // With no bytes but a previewUrl present, nothing is written and the song is kept as
        // stream-only.
        if (bytes != null && bytes.isNotEmpty()) {
            organizedFile.writeBytes(bytes)
        } else if (previewUrl.isNullOrBlank()) {
            throw IllegalStateException("Could not save audio track")
        }
        val entry = SavedSongEntry(
            id = songId,
            title = title,
            artist = artist,
            localPath = if (organizedFile.exists() && organizedFile.length() > 0L) organizedFile.absolutePath else "",
            previewUrl = previewUrl,
            artworkUrl = artworkUrl,
            trackId = trackId,
            savedAtMs = System.currentTimeMillis(),
            fromAuthor = fromAuthor
        )
        synchronized(lock) {
            // Removes any earlier entry with the same id, then sorts again; the new entry has the
            // newest timestamp, so it ends up first.
            val updated = listOf(entry) + _savedSongs.value.filter { it.id != entry.id }
            _savedSongs.value = updated.sortedByDescending { it.savedAtMs }
            persistIndexLocked(context)
        }
        Result.success(entry)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun deleteSavedMedia(context: Context, entryId: String) {
        synchronized(lock) {
            val entry = _savedMedia.value.find { it.id == entryId }
            // The delete runs inside runCatching and its boolean result is ignored, so the entry
            // leaves the index even if the file remains.
            entry?.localPath?.takeIf { it.isNotBlank() }?.let { runCatching { File(it).delete() } }
            _savedMedia.value = _savedMedia.value.filter { it.id != entryId }
            persistIndexLocked(context)
        }
    }

    fun deleteSavedSong(context: Context, songId: String) {
        synchronized(lock) {
            val entry = _savedSongs.value.find { it.id == songId }
            // Works like deleteSavedMedia; a stream-only song has a blank localPath, so no file
            // delete is attempted.
            entry?.localPath?.takeIf { it.isNotBlank() }?.let { runCatching { File(it).delete() } }
            _savedSongs.value = _savedSongs.value.filter { it.id != songId }
            persistIndexLocked(context)
        }
    }

    suspend fun saveTvRecordingToPhone(
        context: Context,
        channelName: String,
        tempFile: java.io.File,
        isBrandedMp4: Boolean = false
    ): Result<SavedMediaEntry> = withContext(Dispatchers.IO) {
        saveTvRecordingToPhoneInternal(context, tempFile, channelName, isBrandedMp4)
    }

    suspend fun saveSongFromStatus(context: Context, status: StatusUpdate): Result<SavedSongEntry> =
        withContext(Dispatchers.IO) {
            saveSongFromStatusInternal(context, status)
        }

    suspend fun saveInternetSongToMyMusic(context: Context, song: InternetSong): Result<SavedSongEntry> =
        withContext(Dispatchers.IO) {
            saveInternetSongToMyMusicInternal(context, song)
        }

    /**
     * Builds a mono 16-bit PCM WAV at 22050 Hz with one decaying sine note per frequency in
     * notesHz, preceded by a 44-byte header.
     */
    private fun buildPresetWavBytes(preset: StatusSongPreset): ByteArray {
        val sampleRate = 22050
        val notes = preset.notesHz
        // Samples per note come from stepMs with a floor of 1000. For example, 250 ms gives
        // 22050*250/1000 = 5512, and 20 ms gives 441, which is raised to 1000.
        val noteSamples = ((sampleRate * preset.stepMs) / 1000L).toInt().coerceAtLeast(1000)
        val totalSamples = notes.size * noteSamples
        val pcm = ByteArray(totalSamples * 2)
        val bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        var n = 0
        for (hz in notes) {
            for (i in 0 until noteSamples) {
                val t = i.toDouble() / sampleRate
                // The decay goes from 1 at the start of a note to exp(-3.5), about 0.03, at its
                // end; with the 0.4 factor the peak is about 13107.
                val env = exp(-3.5 * i / noteSamples.toDouble())
                val s = sin(2.0 * Math.PI * hz * t) * 0.4 * env
                // An absolute-index put at n*2, so the buffer position is not used; two bytes per
                // sample match the pcm size of totalSamples*2.
                bb.putShort(n * 2, (s * Short.MAX_VALUE).toInt().coerceIn(-32768, 32767).toShort())
                n++
            }
        }
        val baos = ByteArrayOutputStream(pcm.size + 44)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size covers everything after this field: 4 bytes of "WAVE", the 24-byte fmt
        // chunk and the 8-byte data header (36 in total), plus the sample bytes.
        header.putInt(36 + pcm.size)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        // fmt chunk fields: chunk size 16, format 1 (PCM), 1 channel, sample rate, byte rate
        // 22050*2 = 44100, block align 2 and 16 bits per sample.
        header.putInt(16)
        header.putShort(1)
        header.putShort(1)
        header.putInt(sampleRate)
        header.putInt(sampleRate * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(pcm.size)
        baos.write(header.array())
        baos.write(pcm)
        return baos.toByteArray()
    }

    /**
     * Does nothing if the file is missing. FileProvider.getUriForFile throws
     * IllegalArgumentException when no provider with this authority covers the file's directory.
     */
    fun openOrShareSavedFile(context: Context, localPath: String, mimeType: String, shareMode: Boolean = false) {
        val file = File(localPath)
        if (!file.exists()) return
        val effectiveMime = DeviceVaultManager.resolveMimeTypeForFile(file, mimeType)
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        // In view mode it first tries a direct ACTION_VIEW; if startActivity throws, for example
        // because no app handles the type, it falls through to a chooser.
        if (!shareMode) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, effectiveMime)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // NEW_TASK is needed because context may be a non-Activity context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                return
            } catch (_: Exception) {
            }
        }
        val intent = if (shareMode) {
            Intent(Intent.ACTION_SEND).apply {
                type = effectiveMime
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } else {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, effectiveMime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // Share mode always goes through the chooser, with the read grant carried by the wrapped
        // intent.
        val chooser = Intent.createChooser(intent, if (shareMode) "Share via OLI OTYA" else "Open")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * Takes the first 10 of the 32 hex characters of a random UUID once the dashes are removed.
     */
    fun generateLocalSaveId(): String = UUID.randomUUID().toString().replace("-", "").take(10)

    /**
     * A download in saveSongCore fails with an exception after 15 s without a connection or 25 s
     * without data.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
}
