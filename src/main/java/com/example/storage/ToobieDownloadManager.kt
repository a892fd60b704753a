/*
 * Keeps offline copies of movies. A video is downloaded over HTTP, can have a text watermark
 * burned in with Media3 Transformer, is encrypted with a fresh AES-GCM key, and is then recorded
 * in a JSON index in app-private storage. Two StateFlows carry state to observers: one maps movie
 * ids to live progress, and the other holds the saved entries that init loads and saveIndex
 * rewrites. startDownload runs the pipeline on an IO coroutine tracked in activeJobs, so a second
 * start for the same id is ignored until that job ends. Playback goes through decryptForPlayback,
 * which writes a plaintext copy to the cache directory. Until init runs, the list is empty and
 * isDownloaded reports false for every movie.
 */
package com.example.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import com.example.data.CinemaMovie
import com.example.data.DriveLinkHelper
import com.example.data.ToobieDownloadEntry

import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

object ToobieDownloadManager {
    /**
     * One client serves both the first request and the confirmation request. Redirects are
     * followed, so a share link that bounces to a content host still yields the final body.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Keyed by movie id. Every change copies the map and assigns a new one, so StateFlow sees an
     * unequal value and emits it.
     */
    private val _downloadProgressMap = MutableStateFlow<Map<String, ToobieDownloadProgress>>(emptyMap())
    val downloadProgressMap: StateFlow<Map<String, ToobieDownloadProgress>> = _downloadProgressMap.asStateFlow()

    private val _downloadsList = MutableStateFlow<List<ToobieDownloadEntry>>(emptyList())
    val downloadsList: StateFlow<List<ToobieDownloadEntry>> = _downloadsList.asStateFlow()

    /**
     * Maps a movie id to its running download job. The job's finally block removes the entry, and
     * so does cancelDownload.
     */
    private val activeJobs: MutableMap<String, Job> = ConcurrentHashMap()

    fun init(context: Context) {
        loadIndex(context)
    }

    /**
     * Creates the folder on first use, so every caller gets a directory that exists. It holds both
     * the index and the .mobivault files.
     */
    private fun getDownloadsDir(context: Context): File {
        val dir = File(context.filesDir, "toobie_downloads")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getIndexFile(context: Context): File {
        return File(getDownloadsDir(context), "downloads_index.json")
    }

    /**
     * A missing index leaves the list as it was, and a parse error is only logged. optString and
     * optLong fill absent fields with defaults instead of throwing, so older or partial entries
     * still load.
     */
    private fun loadIndex(context: Context) {
        try {
            val indexFile = getIndexFile(context)
            if (!indexFile.exists()) return
            val jsonStr = indexFile.readText()
            val arr = JSONArray(jsonStr)
            val list = mutableListOf<ToobieDownloadEntry>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    ToobieDownloadEntry(
                        movieId = obj.optString("movieId"),
                        groupId = obj.optString("groupId"),
                        title = obj.optString("title"),
                        groupName = obj.optString("groupName"),
                        filePath = obj.optString("filePath"),
                        fileSizeLabel = obj.optString("fileSizeLabel"),
                        downloadedAtMs = obj.optLong("downloadedAtMs"),
                        cipherKeyB64 = obj.optString("cipherKeyB64")
                    )
                )
            }
            _downloadsList.value = list
        } catch (e: Exception) {
            Log.w("ToobieDM", "Failed to load download index", e)
        }
    }

    /**
     * Rewrites the whole index file from the given list. The list is published to the flow only
     * after the write succeeds, so on failure observers keep the previous value.
     */
    private fun saveIndex(context: Context, list: List<ToobieDownloadEntry>) {
        try {
            val arr = JSONArray()
            list.forEach { entry ->
                val obj = JSONObject().apply {
                    put("movieId", entry.movieId)
                    put("groupId", entry.groupId)
                    put("title", entry.title)
                    put("groupName", entry.groupName)
                    put("filePath", entry.filePath)
                    put("fileSizeLabel", entry.fileSizeLabel)
                    put("downloadedAtMs", entry.downloadedAtMs)
                    put("cipherKeyB64", entry.cipherKeyB64)
                }
                arr.put(obj)
            }
            getIndexFile(context).writeText(arr.toString())
            _downloadsList.value = list
        } catch (e: Exception) {
            Log.e("ToobieDM", "Failed to save download index", e)
            throw e
        }
    }

    fun isDownloaded(movieId: String): Boolean {
        // Needs both an index entry and the encrypted file on disk. An entry whose file was
        // deleted elsewhere counts as not downloaded, so the movie can be fetched again.
        return _downloadsList.value.any { it.movieId == movieId && File(it.filePath).exists() }
    }

    fun startDownload(
        context: Context,
        movie: CinemaMovie,
        cinemaName: String,
        burnWatermark: Boolean,
        scope: CoroutineScope
    ) {
        // Skips movies that are already stored or already downloading.
        if (isDownloaded(movie.id)) return
        if (activeJobs.containsKey(movie.id)) return

        val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            updateProgress(movie.id, ToobieDownloadProgress(movie.id, 0, 0L, 0L, "0% - Connecting...", true))

            val dir = getDownloadsDir(context)
            // Three per-movie files: the raw download, the watermarked copy and the encrypted
            // result. The finally block below always deletes the first two.
            val tempFile = File(dir, "temp_${movie.id}.mp4")
            val watermarkedTempFile = File(dir, "wm_${movie.id}.mp4")
            val encryptedFile = File(dir, "${movie.id}.mobivault")

            try {
                // A Drive file id wins over a share URL. With neither, the IOException below goes
                // to the same catch as any other failure.
                val directUrl = when {
                    movie.driveFileId.isNotBlank() -> DriveLinkHelper.directPlaybackUrl(movie.driveFileId)
                    movie.driveUrl.isNotBlank() -> DriveLinkHelper.convertShareUrlToDownload(movie.driveUrl)
                    else -> ""
                }
                if (directUrl.isBlank()) throw IOException("Missing video URL")
                val response = executeDriveDownloadWithConfirm(directUrl, movie.driveFileId)

                response.use { resp ->
                    if (!resp.isSuccessful) throw IOException("Download HTTP ${resp.code}")
                    val contentType = resp.header("Content-Type").orEmpty().lowercase()
                    // An HTML body means the link served a page rather than video, for example a
                    // confirmation page that could not be resolved.
                    if (contentType.contains("text/html")) {
                        throw IOException("Video link returned HTML instead of MP4 stream")
                    }
                    val body = resp.body ?: throw IOException("Empty response body")
                    // contentLength is -1 when the length is unknown. The 1024 floor keeps the
                    // divisor positive, and progress then hits the 99 cap almost at once.
                    val totalBytes = body.contentLength().coerceAtLeast(1024L)

                    FileOutputStream(tempFile).use { out ->
                        body.byteStream().use { input ->
                            var downloaded = 0L
                            val buffer = ByteArray(16 * 1024)
                            var bytesRead: Int
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // Throws when the job is cancelled, which stops the copy
                                // mid-stream; the finally block then removes the partial temp
                                // file.
                                ensureActive()
                                out.write(buffer, 0, bytesRead)
                                downloaded += bytesRead
                                // For example, 50 MB of 200 MB gives 25. The cap at 99 keeps 100
                                // from showing before encryption and indexing are done.
                                val progress = ((downloaded * 100) / totalBytes).toInt().coerceIn(0, 99)
                                val downloadedMb = downloaded / (1024 * 1024)
                                // Keeps the total from reading below what has arrived. With an
                                // unknown length (total 1024) and 3 MB received, the label reads
                                // "99% - 3MB / 3MB".
                                val totalMb = (totalBytes / (1024 * 1024)).coerceAtLeast(downloadedMb.coerceAtLeast(1L))
                                updateProgress(
                                    movie.id,
                                    ToobieDownloadProgress(
                                        movie.id,
                                        progress,
                                        downloaded,
                                        totalBytes,
                                        "$progress% - ${downloadedMb}MB / ${totalMb}MB",
                                        true
                                    )
                                )
                            }
                        }
                    }
                }

                ensureActive()
                var finalVideoFile = tempFile

                // Files of 4096 bytes or less skip watermarking and go straight to encryption.
                if (burnWatermark && tempFile.exists() && tempFile.length() > 4096) {
                    updateProgress(movie.id, ToobieDownloadProgress(movie.id, 96, tempFile.length(), tempFile.length(), "96% - Burning OLI OTYA watermark...", true))
                    val watermarkText = if (cinemaName.isNotBlank()) "OLI OTYA • $cinemaName" else "OLI OTYA"
                    val burned = burnWatermarkIntoVideo(
                        context = context,
                        inputFile = tempFile,
                        outputFile = watermarkedTempFile,
                        watermarkText = watermarkText
                    )
                    // Falls back to the plain download when the export failed or produced a file
                    // of 1024 bytes or less.
                    if (burned && watermarkedTempFile.exists() && watermarkedTempFile.length() > 1024) {
                        finalVideoFile = watermarkedTempFile
                    } else {
                        finalVideoFile = tempFile
                    }
                }

                ensureActive()
                updateProgress(movie.id, ToobieDownloadProgress(movie.id, 99, finalVideoFile.length(), finalVideoFile.length(), "99% - Encrypting inside OLI OTYA...", true))

                // Run AES-256-GCM local encryption
                val keyGen = KeyGenerator.getInstance("AES")
                // A new random 256-bit key is made per download. It is kept only as Base64 in the
                // index entry, so losing the index leaves the file unreadable.
                keyGen.init(256, SecureRandom())
                val secretKey = keyGen.generateKey()
                val keyBase64 = Base64.encodeToString(secretKey.encoded, Base64.NO_WRAP)
                
                // A 12-byte random IV is written in front of the ciphertext, which is how
                // decryptForPlayback can split it off at byte 12.
                val iv = ByteArray(12)
                SecureRandom().nextBytes(iv)
                
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The 128-bit tag is appended by doFinal. An n-byte video therefore becomes a file
                // of 12 + n + 16 bytes.
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
                
                // The file holds the IV, then the ciphertext with its 16-byte tag.
                cipherFileMapped(cipher, finalVideoFile, 0, encryptedFile, iv, finalVideoFile.length() + 16)

                // Calculate file size label
                val videoSizeMb = finalVideoFile.length() / (1024.0 * 1024.0)
                // The size comes from the unencrypted video, truncated to whole megabytes, so
                // 734.9 MB shows as "734 MB". Under 1 MB it uses the movie's own label, or
                // "Offline MP4" if that is blank.
                val sizeLabel = if (videoSizeMb >= 1.0) {
                    "${videoSizeMb.toInt()} MB"
                } else {
                    movie.fileSizeLabel.ifBlank { "Offline MP4" }
                }

                val downloadEntry = ToobieDownloadEntry(
                    movieId = movie.id,
                    groupId = movie.groupId,
                    title = movie.title,
                    groupName = if (cinemaName.isNotBlank()) cinemaName else movie.groupName,
                    filePath = encryptedFile.absolutePath,
                    fileSizeLabel = sizeLabel,
                    downloadedAtMs = System.currentTimeMillis(),
                    cipherKeyB64 = keyBase64
                )

                // Drops any earlier entry for the same movie and appends the new one at the end.
                synchronized(this@ToobieDownloadManager) {
                    val updatedList = (_downloadsList.value.filter { it.movieId != movie.id } + downloadEntry)
                    saveIndex(context, updatedList)
                }
                // Clearing progress marks completion; from here on the movie appears only through
                // downloadsList.
                removeProgress(movie.id)

            } catch (e: Exception) {
                Log.e("ToobieDM", "Download failed for ${movie.title}", e)
                // Only the encrypted output is removed here, and the index is left unchanged. The
                // failed progress entry stays until cancelDownload or a new start overwrites it; a
                // cancelled download adds none and drops any entry a late progress update re-added.
                if (encryptedFile.exists()) encryptedFile.delete()
                if (e !is CancellationException) updateProgress(movie.id, ToobieDownloadProgress(movie.id, 0, 0L, 0L, "Download failed", false, e.localizedMessage ?: "Couldn't download movie")) else removeProgress(movie.id)
            } finally {
                if (tempFile.exists()) tempFile.delete()
                if (watermarkedTempFile.exists()) watermarkedTempFile.delete()
                // Frees the id so a later startDownload can retry after a failure.
                activeJobs.remove(movie.id)
            }
        }
        // The job is recorded before it starts, so its finally block always finds the entry.
        activeJobs[movie.id] = job
        job.start()
    }

    /**
     * Returns the first response unless its Content-Type is HTML. In that case it reads the page
     * for a confirm token and a uuid and issues a second request to the Drive download endpoint.
     * The caller must close whichever response comes back.
     */
    private fun executeDriveDownloadWithConfirm(url: String, fileId: String): Response {
        val firstResp = client.newCall(
            Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android) OLI-OTYA/1.0")
                .get()
                .build()
        ).execute()

        val contentType = firstResp.header("Content-Type").orEmpty().lowercase()
        if (!contentType.contains("text/html")) return firstResp

        val html = firstResp.body?.string().orEmpty()
        firstResp.close()

        // Looks for the token first in a hidden confirm input, then in a confirm= query fragment,
        // and falls back to "t".
        val confirm = Regex("name=\"confirm\" value=\"([^\"]+)\"")
            .find(html)?.groupValues?.getOrNull(1)
            ?: Regex("confirm=([a-zA-Z0-9_-]+)")
                .find(html)?.groupValues?.getOrNull(1)
            ?: "t"
        val uuid = Regex("name=\"uuid\" value=\"([^\"]+)\"")
            .find(html)?.groupValues?.getOrNull(1)

        // Uses the given file id, or else one extracted from the URL. With neither, the second
        // request simply repeats the original URL.
        val resolvedId = if (fileId.isNotBlank()) fileId else DriveLinkHelper.extractDriveFileId(url).orEmpty()
        val confirmUrl = if (resolvedId.isNotBlank()) {
            buildString {
                append("https://drive.usercontent.google.com/download?id=")
                append(resolvedId)
                append("&export=download&confirm=")
                append(confirm)
                if (!uuid.isNullOrBlank()) {
                    append("&uuid=")
                    append(uuid)
                }
            }
        } else {
            url
        }

        return client.newCall(
            Request.Builder()
                .url(confirmUrl)
                .header("User-Agent", "Mozilla/5.0 (Android) OLI-OTYA/1.0")
                .get()
                .build()
        ).execute()
    }

    /**
     * Turns Transformer's listener callbacks into a suspending Boolean. Setup and export both run
     * on the main looper, because the Transformer is built with that looper. Only onCompleted
     * yields true; export errors and setup exceptions both yield false.
     */
    private suspend fun burnWatermarkIntoVideo(
        context: Context,
        inputFile: File,
        outputFile: File,
        watermarkText: String
    ): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        val mainHandler = Handler(Looper.getMainLooper())
        // The bitmap is recycled on the main looper after await, once any export still running
        // has been cancelled. The overlay therefore stays valid while an export runs.
        val overlayBitmap = createWatermarkBitmap(watermarkText)
        // Set and read only on the main looper.
        var activeTransformer: Transformer? = null

        mainHandler.post {
            try {
                if (outputFile.exists()) outputFile.delete()

                // In Media3 normalized frame coordinates, the overlay's own bottom-right corner
                // (1, -1) is pinned slightly inside the frame's bottom-right (0.92, -0.88), at 72%
                // opacity.
                val overlaySettings = StaticOverlaySettings.Builder()
                    .setAlphaScale(0.72f)
                    .setBackgroundFrameAnchor(0.92f, -0.88f)
                    .setOverlayFrameAnchor(1f, -1f)
                    .build()

                val bitmapOverlay = BitmapOverlay.createStaticBitmapOverlay(overlayBitmap, overlaySettings)
                // No audio processors and a single video effect, the bitmap overlay.
                val effects = Effects(
                    emptyList(),
                    listOf(OverlayEffect(listOf(bitmapOverlay)))
                )

                val editedItem = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(inputFile)))
                    .setEffects(effects)
                    .build()

                val transformer = Transformer.Builder(context.applicationContext)
                    .setLooper(Looper.getMainLooper())
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // The completion checks keep only the first outcome, because a
                            // CompletableDeferred settles once.
                            if (!deferred.isCompleted) deferred.complete(true)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            Log.w("ToobieDM", "Watermark burn fallback due to export error", exportException)
                            if (!deferred.isCompleted) deferred.complete(false)
                        }
                    })
                    .build()

                activeTransformer = transformer
                transformer.start(editedItem, outputFile.absolutePath)
            } catch (e: Exception) {
                Log.w("ToobieDM", "Transformer burn setup failed", e)
                // A failure while building or starting the export resolves to false, and the
                // caller keeps the unwatermarked file.
                if (!deferred.isCompleted) deferred.complete(false)
            }
        }

        return try {
            deferred.await()
        } finally {
            mainHandler.post {
                activeTransformer?.cancel()
                overlayBitmap.recycle()
            }
        }
    }

    /**
     * Runs [cipher] over [from] after its first [skip] bytes into [to], which gets [header] and
     * then [outLength] bytes. Both files are memory-mapped, so neither the plaintext nor the
     * ciphertext is held on the heap.
     */
    private fun cipherFileMapped(cipher: Cipher, from: File, skip: Long, to: File, header: ByteArray, outLength: Long) {
        RandomAccessFile(from, "r").channel.use { input ->
            RandomAccessFile(to, "rw").also { it.setLength(0) }.channel.use { out ->
                out.write(ByteBuffer.wrap(header))
                cipher.doFinal(
                    input.map(FileChannel.MapMode.READ_ONLY, skip, input.size() - skip),
                    out.map(FileChannel.MapMode.READ_WRITE, header.size.toLong(), outLength)
                )
            }
        }
    }

    /**
     * Draws on a fixed 520×84 transparent canvas, with the text cut to 36 characters. Right
     * alignment puts the text's right edge at x = 504 and its baseline at y = 52. The text is bold
     * white at alpha 215 with a dark drop shadow.
     */
    private fun createWatermarkBitmap(watermarkText: String): Bitmap {
        val safeText = watermarkText.take(36)
        val width = 520
        val height = 84
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT)

        val textPaint = Paint().apply {
            color = Color.argb(215, 255, 255, 255)
            textSize = 26f
            isAntiAlias = true
            setShadowLayer(4f, 2f, 2f, Color.argb(230, 0, 0, 0))
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.RIGHT
        }
        canvas.drawText(safeText, width - 16f, height - 32f, textPaint)
        return bitmap
    }

    fun cancelDownload(movieId: String) {
        // Cancelling makes the job's ensureActive throw, and the job's finally block then deletes
        // its temp files. The progress entry is dropped here at once.
        activeJobs[movieId]?.cancel()
        activeJobs.remove(movieId)
        val map = _downloadProgressMap.value.toMutableMap()
        map.remove(movieId)
        _downloadProgressMap.value = map
    }

    /**
     * Deletes the encrypted file and any decrypted cache copy, then rewrites the index without the
     * entry. The entry is removed even if its file was already gone.
     */
    fun deleteDownload(context: Context, movieId: String) {
        try {
            val entry = _downloadsList.value.firstOrNull { it.movieId == movieId }
            if (entry != null) {
                val file = File(entry.filePath)
                if (file.exists()) file.delete()
            }
            cleanupDecryptedPlaybackCache(context, movieId)
            synchronized(this) {
                val list = _downloadsList.value.filter { it.movieId != movieId }
                saveIndex(context, list)
            }
        } catch (e: Exception) {
            Log.e("ToobieDM", "Failed to delete download", e)
        }
    }

    private fun updateProgress(movieId: String, progress: ToobieDownloadProgress) {
        // Replaces the whole map, so observers always receive a fresh snapshot.
        val map = _downloadProgressMap.value.toMutableMap()
        map[movieId] = progress
        _downloadProgressMap.value = map
    }

    private fun removeProgress(movieId: String) {
        val map = _downloadProgressMap.value.toMutableMap()
        map.remove(movieId)
        _downloadProgressMap.value = map
    }

    // Decrypt for local playback
    fun decryptForPlayback(context: Context, entry: ToobieDownloadEntry): File? {
        // Reverses the layout written by startDownload: the first 12 bytes are the IV, and the
        // rest is ciphertext plus tag. GCM checks the tag in doFinal, so a wrong key or any
        // changed byte throws and the method returns null. Files of 12 bytes or less are rejected
        // before that.
        try {
            val encFile = File(entry.filePath)
            if (!encFile.exists()) return null
            
            if (encFile.length() <= 12) return null
            
            val iv = ByteArray(12)
            DataInputStream(encFile.inputStream()).use { it.readFully(iv) }
            
            val keyBytes = Base64.decode(entry.cipherKeyB64, Base64.NO_WRAP)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            
            // Write to local cache
            val playFile = File(context.cacheDir, "play_${entry.movieId}.mp4")
            // The plaintext copy shares one cache name per movie and overwrites any earlier copy.
            // It stays until cleanupDecryptedPlaybackCache or deleteDownload removes it.
            try {
                // The IV's 12 bytes are skipped, and the plaintext is 16 bytes (the tag) shorter.
                cipherFileMapped(cipher, encFile, 12, playFile, ByteArray(0), encFile.length() - 28)
            } catch (e: Exception) {
                playFile.delete()
                throw e
            }
            return playFile
        } catch (e: Exception) {
            Log.e("ToobieDM", "Decryption failed for playback", e)
            return null
        }
    }

    fun cleanupDecryptedPlaybackCache(context: Context, movieId: String) {
        try {
            // Uses the same file name as decryptForPlayback, and any error is swallowed, so
            // callers can run it even when nothing was decrypted.
            val playFile = File(context.cacheDir, "play_${movieId}.mp4")
            if (playFile.exists()) playFile.delete()
        } catch (e: Exception) {
            // ignore
        }
    }
}
