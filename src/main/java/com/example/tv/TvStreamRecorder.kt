/*
 * Records a live stream into a cache file on the IO dispatcher, either by polling HLS media
 * playlists for new segments or by copying a progressive HTTP body, while a one-second timer and a
 * byte counter update a shared StateFlow. startRecording stops any earlier session, then launches
 * the record and timer jobs. stopRecording cancels them, brands the captured file, saves either
 * the branded or the raw file through SavedMediaManager, and deletes both cache files. The
 * isRecording flag in the state also acts as the stop signal that the loops poll between reads.
 * Callbacks from the background jobs are switched to the main dispatcher.
 */
package com.example.tv

import android.content.Context
import com.example.data.TvChannel
import com.example.storage.SavedMediaEntry
import com.example.storage.SavedMediaManager
import com.example.video.OzaraVideoWatermarkProcessor
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Records a live TV stream (HLS segments or a progressive HTTP stream) into a cache file,
 * then brands it and saves it to the user's saved media.
 */
object TvStreamRecorder {

    /**
     * SupervisorJob keeps one failed record or save coroutine from cancelling the scope, so later
     * sessions can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Blocking execute calls are not interrupted by coroutine cancellation, so these timeouts
     * bound how long a stalled fetch keeps a cancelled job alive.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    private val _state = MutableStateFlow(TvRecordingState())
    val state: StateFlow<TvRecordingState> = _state.asStateFlow()

    /**
     * These handles describe the current session. stopRecordingInternal reads and clears them
     * before it cancels anything.
     */
    @Volatile
    private var recordJob: Job? = null

    @Volatile
    private var timerJob: Job? = null

    @Volatile
    private var activeTempFile: File? = null

    @Volatile
    private var activeChannelName: String = ""

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun startRecording(
        context: Context,
        channel: TvChannel,
        onError: (String) -> Unit
    ) {
        // Embed channels and blank URLs are rejected before any earlier session is touched, so a
        // bad selection leaves a running recording alone.
        val url = channel.url?.takeIf { !channel.isEmbed && it.isNotBlank() }?.trim()
        if (url == null) {
            val msg = "Select a live HLS channel (e.g. NTV, Bukedde, BBC, CNN) to record"
            _state.value = _state.value.copy(error = msg)
            onError(msg)
            return
        }
        // Any earlier session is stopped with notifyIfEmpty false. Its partial file is still
        // branded and saved, but the empty and failure messages are suppressed.
        stopRecordingInternal(context.applicationContext, false)

        val appContext = context.applicationContext
        // The millisecond timestamp keeps each session's temp file distinct from the ones still
        // waiting to be saved.
        val temp = File(appContext.cacheDir, "tv_rec_tmp_${System.currentTimeMillis()}.ts")
        activeTempFile = temp
        activeChannelName = channel.name
        // The fresh state carries over only lastSavedEntry from the previous state.
        _state.value = TvRecordingState(
            isRecording = true,
            isSaving = false,
            channelId = channel.id,
            channelName = channel.name,
            elapsedSec = 0L,
            fileBytes = 0L,
            lastSavedEntry = _state.value.lastSavedEntry,
            error = null
        )

        // Ticks once a second while isRecording holds. After three ticks elapsedSec is 3. The loop
        // ends on its own once stop clears the flag.
        timerJob = scope.launch {
            while (isActive && _state.value.isRecording) {
                delay(1000)
                if (_state.value.isRecording) {
                    _state.update { if (it.isRecording) it.copy(elapsedSec = it.elapsedSec + 1) else it }
                }
            }
        }

        recordJob = scope.launch {
            try {
                if (url.contains(".m3u8", ignoreCase = true)) {
                    recordHlsLoop(url, temp)
                } else {
                    recordProgressiveStream(url, temp)
                }
            } catch (e: Throwable) {
                // Failures, including cancellation, are reported only while the session is still
                // marked recording and the temp file is empty. Once bytes exist, the partial
                // capture is left for stop to save.
                if (_state.value.isRecording && temp.length() == 0L) {
                    val err = "Recording stream unavailable for ${channel.name}"
                    _state.update { it.copy(error = err) }
                    withContext(Dispatchers.Main) { onError(err) }
                }
            }
        }
    }

    /**
     * The public stop passes notifyIfEmpty true, so the user hears about an empty capture or a
     * failed save.
     */
    fun stopRecording(context: Context, onSaved: (SavedMediaEntry) -> Unit = {}, onMessage: (String) -> Unit = {}) {
        stopRecordingInternal(context.applicationContext, notifyIfEmpty = true, onSaved = onSaved, onMessage = onMessage)
    }

    private fun stopRecordingInternal(
        appContext: Context,
        notifyIfEmpty: Boolean,
        onSaved: (SavedMediaEntry) -> Unit = {},
        onMessage: (String) -> Unit = {}
    ) {
        // The fields are snapshotted and nulled before the jobs are cancelled, so a following stop
        // finds no temp file and only resets the flags.
        val currentJob = recordJob
        val currentTimer = timerJob
        val temp = activeTempFile
        val name = activeChannelName
        recordJob = null
        timerJob = null
        activeTempFile = null
        currentJob?.cancel()
        currentTimer?.cancel()
        // With no session active there is nothing to save, so only the flags are cleared.
        if (temp == null) {
            _state.value = _state.value.copy(isRecording = false, isSaving = false)
            return
        }
        _state.value = _state.value.copy(isRecording = false, isSaving = true)
        scope.launch {
            currentJob?.join()
            // Branding writes to a separate cache file so the raw capture stays available as a
            // fallback.
            val brandedFile = File(appContext.cacheDir, "tv_branded_${System.currentTimeMillis()}.mp4")
            try {
                if (temp.exists() && temp.length() > 0L) {
                    val watermarked = OzaraVideoWatermarkProcessor.brandVideoFile(
                        appContext,
                        temp,
                        brandedFile,
                        "Live TV • ${name.ifBlank { "OZARA+" }}"
                    )
                    // If branding returns false, the raw .ts file is saved instead, and the
                    // success message is chosen to match.
                    val fileToSave = if (watermarked) brandedFile else temp
                    SavedMediaManager.saveTvRecordingToPhone(
                        appContext,
                        name,
                        fileToSave,
                        watermarked
                    ).onSuccess { entry ->
                        _state.update {
                            if (it.isRecording) it.copy(lastSavedEntry = entry) else TvRecordingState(
                                isRecording = false,
                                isSaving = false,
                                lastSavedEntry = entry,
                                error = null
                            )
                        }
                        withContext(Dispatchers.Main) {
                            onSaved(entry)
                            onMessage(
                                if (watermarked) "Saved OZARA+ Logo MP4 to My Saved"
                                else "Saved to OLI OTYA • My Saved"
                            )
                        }
                    }.onFailure { throwable ->
                        _state.update {
                            if (it.isRecording) it else TvRecordingState(
                                isRecording = false,
                                isSaving = false,
                                error = throwable.message ?: "Could not save TV recording"
                            )
                        }
                        // notifyIfEmpty also gates the failure message, so the silent stop issued
                        // by startRecording reports nothing here.
                        if (notifyIfEmpty) {
                            withContext(Dispatchers.Main) { onMessage("Could not save recording") }
                        }
                    }
                } else {
                    _state.update { if (it.isRecording) it else TvRecordingState(isRecording = false, isSaving = false) }
                    if (notifyIfEmpty) {
                        withContext(Dispatchers.Main) { onMessage("No video frames captured yet") }
                    }
                }
            } finally {
                // Both cache files are deleted after saving returns, whether it succeeded or not.
                runCatching { brandedFile.delete() }
                runCatching { temp.delete() }
            }
        }
    }

    /**
     * Issues a single GET and appends the response body to outFile until end of stream,
     * cancellation, or a cleared isRecording flag. The flag is checked only between reads, so a
     * blocked read lasts until data arrives or the read timeout fires.
     */
    private suspend fun recordProgressiveStream(streamUrl: String, outFile: File) {
        val request = Request.Builder()
            .url(streamUrl)
            .header("User-Agent", "OLI-OTYA-PRO/3.0")
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body ?: error("Empty stream")
            val input = body.byteStream()
            BufferedOutputStream(FileOutputStream(outFile, true), 65536).use { output ->
                val buffer = ByteArray(16 * 1024)
                while (coroutineContext.isActive && _state.value.isRecording) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    // Each chunk is flushed so that outFile.length() reports the bytes actually on
                    // disk when fileBytes is updated.
                    output.flush()
                    _state.update { it.copy(fileBytes = outFile.length()) }
                }
            }
        }
    }

    private suspend fun recordHlsLoop(initialUrl: String, outFile: File) {
        // A master playlist is resolved to one variant up front. The loop below also handles a
        // master playlist that shows up on a later fetch.
        var playlistUrl = resolveMediaPlaylistUrl(initialUrl)
        // Insertion order lets the oldest URLs be evicted first. A live playlist lists only a
        // recent window, so 400 remembered URLs is enough to skip repeats.
        val seen = LinkedHashSet<String>()
        // The EXT-X-MAP initialization section is written at most once, ahead of the first
        // segment.
        var initWritten = false
        BufferedOutputStream(FileOutputStream(outFile, true), 65536).use { output ->
            while (coroutineContext.isActive && _state.value.isRecording) {
                val playlistText = fetchText(playlistUrl)
                // A failed or empty fetch retries after 1.5 seconds instead of ending the
                // recording.
                if (playlistText.isNullOrBlank()) {
                    delay(1500)
                    continue
                }
                if (playlistText.contains("#EXT-X-STREAM-INF")) {
                    playlistUrl = pickBestVariantUrl(playlistUrl, playlistText)
                    delay(400)
                    continue
                }
                val parsed = parsePlaylist(playlistUrl, playlistText)
                if (!initWritten && !parsed.initMapUrl.isNullOrBlank()) {
                    val initBytes = fetchBytes(parsed.initMapUrl)
                    if (initBytes != null && initBytes.isNotEmpty()) {
                        output.write(initBytes)
                        output.flush()
                        initWritten = true
                        _state.update { it.copy(fileBytes = outFile.length()) }
                    }
                }
                var appendedThisRound = false
                for (segmentUrl in parsed.segmentUrls) {
                    if (!coroutineContext.isActive || !_state.value.isRecording) break
                    // Live playlists repeat segments across refreshes, so already-written URLs are
                    // skipped.
                    if (segmentUrl in seen) continue
                    // A failed fetch is not added to seen, so a later refresh retries the segment
                    // while it is still listed.
                    val data = fetchBytes(segmentUrl) ?: continue
                    if (data.isEmpty()) continue
                    output.write(data)
                    output.flush()
                    seen.add(segmentUrl)
                    // Adding the 401st URL removes the first one inserted, bringing the set back
                    // to 400.
                    while (seen.size > 400) {
                        val oldest = seen.firstOrNull() ?: break
                        seen.remove(oldest)
                    }
                    appendedThisRound = true
                    _state.update { it.copy(fileBytes = outFile.length()) }
                }
                // Polls again sooner, after 900 ms, when new data arrived, and waits 1600 ms when
                // nothing new was found.
                delay(if (appendedThisRound) 900 else 1600)
            }
        }
    }

    private fun resolveMediaPlaylistUrl(url: String): String {
        val text = fetchText(url) ?: return url
        if (!text.contains("#EXT-X-STREAM-INF")) return url
        return pickBestVariantUrl(url, text)
    }

    /**
     * Picks the URI line with the highest BANDWIDTH. A STREAM-INF tag without BANDWIDTH counts as
     * 1, and a URI with no preceding tag counts as 0. For variants at 800000 and 2500000, the
     * second wins, while on a tie the first is kept. With no URI lines, baseUrl is returned
     * unchanged.
     */
    private fun pickBestVariantUrl(baseUrl: String, masterM3u8: String): String {
        var bestUrl: String? = null
        var bestBandwidth = -1L
        var pendingBandwidth = 0L
        masterM3u8.lines().forEach { rawLine ->
            val line = rawLine.trim()
            when {
                line.startsWith("#EXT-X-STREAM-INF") -> {
                    pendingBandwidth = Regex("BANDWIDTH=(\\d+)").find(line)
                        ?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 1L
                }
                line.isNotEmpty() && !line.startsWith("#") -> {
                    if (bestUrl == null || pendingBandwidth > bestBandwidth) {
                        bestBandwidth = pendingBandwidth
                        bestUrl = line
                    }
                    pendingBandwidth = 0L
                }
            }
        }
        return bestUrl?.let { resolveRelativeUrl(baseUrl, it) } ?: baseUrl
    }

    private data class ParsedPlaylist(
        val initMapUrl: String?,
        val segmentUrls: List<String>
    )

    /**
     * Every non-comment line counts as a segment, resolved against the playlist URL. If several
     * EXT-X-MAP tags appear, the last one with a URI is kept.
     */
    private fun parsePlaylist(baseUrl: String, m3u8: String): ParsedPlaylist {
        var initMap: String? = null
        val segments = ArrayList<String>()
        m3u8.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            if (line.startsWith("#EXT-X-MAP:")) {
                val uri = Regex("URI=\"([^\"]+)\"").find(line)?.groupValues?.getOrNull(1)
                if (!uri.isNullOrBlank()) initMap = resolveRelativeUrl(baseUrl, uri)
                return@forEach
            }
            if (!line.startsWith("#")) {
                segments.add(resolveRelativeUrl(baseUrl, line))
            }
        }
        return ParsedPlaylist(initMapUrl = initMap, segmentUrls = segments)
    }

    private fun resolveRelativeUrl(baseUrl: String, child: String): String {
        return try {
            URL(URL(baseUrl), child).toString()
        } catch (_: Exception) {
            child
        }
    }

    /**
     * Returns null on a non-success status, a missing body, or any exception, and the callers
     * treat null as "retry later" or "keep the original URL".
     */
    private fun fetchText(url: String): String? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "OLI-OTYA-PRO/3.0")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else response.body?.string()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Loads the whole segment into memory, returning null on a non-success status, a missing body,
     * or any exception, so the HLS loop can skip that segment.
     */
    private fun fetchBytes(url: String): ByteArray? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "OLI-OTYA-PRO/3.0")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else response.body?.bytes()
            }
        } catch (_: Exception) {
            null
        }
    }
}
