/*
 * Turns Google Drive links into a file ID and fixed download or preview URLs, and probes a Drive
 * movie to fill a DriveMovieProbeResult. extractDriveFileId gates everything, since both
 * convertShareUrlToDownload and probeDriveMovieLink start from it. The probe runs on the IO
 * dispatcher in two independent stages. A ranged HTTP GET is read only for its headers (name,
 * container, size), then a MediaMetadataRetriever pass reads duration, embedded title and a poster
 * frame. Each stage swallows its own failures so what was learned survives, and defaults fill the
 * gaps, so a valid ID always yields success = true.
 */
package com.example.data

import android.media.MediaMetadataRetriever
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DriveLinkHelper {
    /**
     * Shared by every probe; redirects are followed so the headers read belong to the final
     * response, and both timeouts cap each step at 8 seconds.
     */
    private val probeClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

    // Common Google Drive URL patterns
    private val fileIdRegexes = listOf(
        // https://drive.google.com/file/d/FILE_ID/view
        Regex("/file/d/([a-zA-Z0-9_-]{10,})"),
        // https://drive.google.com/d/FILE_ID/view
        Regex("/d/([a-zA-Z0-9_-]{10,})"),
        // https://drive.google.com/open?id=FILE_ID or uc?export=download&id=FILE_ID
        Regex("[?&]id=([a-zA-Z0-9_-]{10,})"),
        // https://drive.google.com/open?id=FILE_ID&...
        Regex("/open\\?id=([a-zA-Z0-9_-]{10,})")
    )

    /**
     * Extracts the Google Drive file ID (at least 10 characters) from a Drive share / preview / view link.
     */
    fun extractDriveFileId(rawUrl: String): String? {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return null

        // An unparsable string gives a null URI, and a link without a scheme such as
        // "drive.google.com/file/d/..." has no host, so both are rejected below.
        val uri = try {
            URI(trimmed)
        } catch (_: Exception) {
            null
        }
        val host = uri?.host?.lowercase()?.trim() ?: return null
        if (host !in setOf("drive.google.com", "docs.google.com", "drive.usercontent.google.com")) {
            return null
        }

        for (regex in fileIdRegexes) {
            // The pattern runs over the whole trimmed string, not just the path, so a query "id="
            // is found as well.
            val match = regex.find(trimmed)
            val id = match?.groupValues?.getOrNull(1)?.trim()
            if (!id.isNullOrBlank() && id.length >= 10) {
                return id
            }
        }

        return null
    }

    /**
     * Converts share/preview/view Google Drive links into a direct download link;
     * other input is returned trimmed.
     * https://drive.google.com/uc?export=download&id=FILE_ID
     */
    fun convertShareUrlToDownload(rawUrl: String): String {
        // Non-Drive input comes back trimmed but otherwise unchanged.
        val fileId = extractDriveFileId(rawUrl) ?: return rawUrl.trim()
        return directPlaybackUrl(fileId)
    }

    /**
     * Google Drive's host, unless the setting drive.base.url (a Java system property, e.g.
     * http://127.0.0.1:8080) points the links built below at another server.
     */
    private fun driveBaseUrl(): String =
        System.getProperty("drive.base.url")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: "https://drive.google.com"

    fun directPlaybackUrl(fileId: String): String {
        return "${driveBaseUrl()}/uc?export=download&id=$fileId"
    }

    fun previewFallbackUrl(fileId: String): String {
        return "${driveBaseUrl()}/file/d/$fileId/preview"
    }

    /**
     * Resolves direct Drive stream, extracts filename/size/poster/duration.
     */
    suspend fun probeDriveMovieLink(rawUrl: String): DriveMovieProbeResult = withContext(Dispatchers.IO) {
        val trimmed = rawUrl.trim()
        // This is the only path that returns valid = false.
        val fileId = extractDriveFileId(trimmed)
            ?: return@withContext DriveMovieProbeResult(
                valid = false,
                errorMessage = "Invalid Drive link. Please paste a correct Google Drive movie link"
            )

        val streamUrl = directPlaybackUrl(fileId)
        val previewUrl = previewFallbackUrl(fileId)

        var detectedTitle = ""
        var sizeLabel = ""
        var container = "MP4"
        var durationSec = 0L
        var thumbB64: String? = null

        try {
            // Asking for the first 1024 bytes keeps the request small; the body is never read, and
            // use closes the response.
            val req = Request.Builder()
                .url(streamUrl)
                .header("Range", "bytes=0-1023")
                .get()
                .build()

            probeClient.newCall(req).execute().use { response ->
                val disposition = response.header("Content-Disposition").orEmpty()
                val contentType = response.header("Content-Type").orEmpty().lowercase()
                val contentRange = response.header("Content-Range").orEmpty()
                val contentLength = response.header("Content-Length")?.toLongOrNull() ?: 0L

                val filenameFromHeader = parseFilenameFromDisposition(disposition)
                if (!filenameFromHeader.isNullOrBlank()) {
                    // Example: "My_Movie.2020.mkv" becomes "My_Movie.2020", then "My Movie 2020",
                    // and container becomes MKV; a name without a dot keeps its whole text as
                    // title and leaves container at MP4.
                    val nameOnly = filenameFromHeader.substringBeforeLast('.').replace('_', ' ').replace('.', ' ').trim()
                    if (nameOnly.isNotBlank()) {
                        detectedTitle = nameOnly
                    }
                    val ext = filenameFromHeader.substringAfterLast('.', "").uppercase()
                    if (ext in listOf("MP4", "MKV", "MOV", "WEBM", "AVI")) {
                        container = ext
                    }
                } else {
                    // Content-Type is consulted only when no filename was found.
                    when {
                        contentType.contains("webm") -> container = "WEBM"
                        contentType.contains("matroska") -> container = "MKV"
                        contentType.contains("quicktime") -> container = "MOV"
                    }
                }

                // For "bytes 0-1023/123456789" the total after the slash is used; without it the
                // Content-Length value is taken instead.
                val totalBytes = parseTotalBytesFromRange(contentRange) ?: contentLength
                if (totalBytes > 0L) {
                    sizeLabel = formatSizeMbOrGb(totalBytes)
                }
            }
        } catch (_: Exception) {
            // Fall through; still attempt media probe below.
        }

        // Runs even when the header stage failed, opening the stream URL a second time.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(streamUrl, HashMap())
            // Milliseconds become whole seconds, e.g. 5400500 gives 5400; a missing, unparsable or
            // non-positive value gives 0.
            durationSec = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { it / 1000L }
                ?: 0L

            val meta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            // A filename from the headers wins over the embedded title.
            if (detectedTitle.isBlank() && !meta.isNullOrBlank()) {
                detectedTitle = meta.trim()
            }

            // Takes the sync frame nearest 3 seconds and falls back to the retriever's default
            // frame when that returns null.
            val midFrame = retriever.getFrameAtTime(3_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime()
            if (midFrame != null) {
                thumbB64 = compressPosterBitmap(midFrame)
                midFrame.recycle()
            }
        } catch (_: Exception) {
            // Unsupported probing is non-fatal.
        } finally {
            try {
                // Release runs in finally so the retriever is freed on every path; its own errors
                // are ignored.
                retriever.release()
            } catch (_: Exception) {
            }
        }

        if (detectedTitle.isBlank()) {
            detectedTitle = "Group Cinema Feature"
        }
        if (sizeLabel.isBlank()) {
            sizeLabel = "HD Stream"
        }

        DriveMovieProbeResult(
            valid = true,
            detectedTitle = detectedTitle.take(100),
            fileId = fileId,
            canonicalDriveUrl = "https://drive.google.com/file/d/$fileId/view",
            playbackUrl = streamUrl,
            previewFallbackUrl = previewUrl,
            fileSizeLabel = sizeLabel,
            containerFormat = container,
            durationSec = durationSec,
            thumbnailB64 = thumbB64
        )
    }

    private fun parseFilenameFromDisposition(header: String): String? {
        if (header.isBlank()) return null
        // The RFC 5987 filename* form is preferred and percent-decoded; if decoding throws, the
        // raw text is kept.
        val utf8Match = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(header)
        if (utf8Match != null) {
            return try {
                URLDecoder.decode(utf8Match.groupValues[1].trim(), "UTF-8")
            } catch (_: Exception) {
                utf8Match.groupValues[1].trim()
            }
        }
        // Quotes are optional, and the name stops at a quote or semicolon.
        val plainMatch = Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(header)
        return plainMatch?.groupValues?.getOrNull(1)?.trim()
    }

    private fun parseTotalBytesFromRange(rangeHeader: String): Long? {
        if (rangeHeader.isBlank()) return null
        // Example: bytes 0-1023/123456789
        val slash = rangeHeader.substringAfter('/', "").trim()
        return slash.toLongOrNull()
    }

    private fun formatSizeMbOrGb(bytes: Long): String {
        // Example: 1610612736 bytes is 1536 MB and gives "1.50 GB"; 734003200 gives "700 MB";
        // anything under 1 MB reports whole KB, at least 1.
        val mb = bytes.toDouble() / (1024.0 * 1024.0)
        return if (mb >= 1024.0) {
            String.format("%.2f GB", mb / 1024.0)
        } else if (mb >= 1.0) {
            String.format("%.0f MB", mb)
        } else {
            val kb = (bytes / 1024L).coerceAtLeast(1L)
            "$kb KB"
        }
    }

    private fun compressPosterBitmap(src: android.graphics.Bitmap): String? {
        val targetW = 360
        val ratio = targetW.toFloat() / src.width.coerceAtLeast(1)
        // Width is fixed at 360 and height follows the aspect ratio but is clamped to 180..540,
        // e.g. 1920x1080 gives ratio 0.1875 and height 202.
        val targetH = (src.height * ratio).toInt().coerceIn(180, 540)
        val scaled = android.graphics.Bitmap.createScaledBitmap(src, targetW, targetH, true)
        val out = ByteArrayOutputStream()
        scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 76, out)
        // The scaled bitmap can be src itself, which the caller recycles, so only a distinct copy
        // is recycled here.
        if (scaled !== src) {
            scaled.recycle()
        }
        val bytes = out.toByteArray()
        // An encoded JPEG over 170000 bytes yields no poster at all.
        if (bytes.size > 170_000) {
            return null
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
