/*
 * Checks the temporary recording, builds a file name from the channel name and the current time,
 * and stream-copies the recording into the video album folder. It then adds a SavedMediaEntry to
 * SavedMediaManager's shared list and persists the index under SavedMediaManager.lock. The
 * temporary file is read but never deleted here. Exceptions come back as Result.failure.
 */
package com.example.storage

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a finished TV recording into the saved-media video folder, as .mp4 when it is
 * a branded or .mp4 recording and as .ts otherwise, and adds it to the saved-media index.
 */
suspend fun saveTvRecordingToPhoneInternal(
    context: Context,
    tempFile: File,
    channelName: String,
    isBrandedMp4: Boolean = false,
): Result<SavedMediaEntry> = withContext(Dispatchers.IO) {
    SavedMediaManager.ensureLoaded(context)
    try {
        // A missing file and a zero-length file are both rejected before any output file is
        // created.
        if (!tempFile.exists() || tempFile.length() <= 0L) {
            return@withContext Result.failure(IllegalStateException("TV recording is empty"))
        }

        val safeChannel = SavedMediaManager.sanitizeFileName(channelName, "OZARA_PLUS_TV")
        // The timestamp uses local time to the second, and Locale.US keeps its digits ASCII.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The suffix check ignores case, so "rec.MP4" also counts. Any other name is saved as .ts
        // with video/mp2t.
        val useMp4 = isBrandedMp4 || tempFile.name.endsWith(".mp4", ignoreCase = true)
        val extension = if (useMp4) "mp4" else "ts"
        val mimeType = if (useMp4) "video/mp4" else "video/mp2t"
        val fileName = "OZARA_PLUS_${safeChannel}_${timeStamp}.$extension"

        val recordingDir = SavedMediaManager.organizedSavedSubDir(
            context,
            "OLI OTYA Video",
        )
        val mirror = File(recordingDir, fileName)
        // copyTo streams in chunks rather than loading the whole recording into memory, and use
        // closes both streams even if the copy fails.
        tempFile.inputStream().use { input ->
            mirror.outputStream().use { output -> input.copyTo(output) }
        }

        // The size is read from the copied file after the streams close, so it reflects what was
        // actually written.
        val entry = SavedMediaEntry(
            "tv_${SavedMediaManager.generateLocalSaveId()}",
            "${channelName.ifBlank { "OZARA+ TV" }} ($timeStamp)",
            "VIDEO",
            "TV",
            mirror.absolutePath,
            null,
            mimeType,
            mirror.length(),
            System.currentTimeMillis(),
            if (useMp4) "OZARA+ Logo MP4 • Recorded on OZARA+ TV" else "Recorded in OZARA+",
        )
        synchronized(SavedMediaManager.lock) {
            SavedMediaManager._savedMedia.value =
                (listOf(entry) + SavedMediaManager._savedMedia.value.filter { it.id != entry.id })
                    .sortedByDescending { it.savedAtMs }
            SavedMediaManager.persistIndexLocked(context)
        }
        Result.success(entry)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
