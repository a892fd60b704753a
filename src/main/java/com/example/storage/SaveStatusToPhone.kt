/*
 * Picks the status's video or photo payload, decodes it from Base64, writes the bytes into a
 * per-kind album folder, and then records a SavedMediaEntry in SavedMediaManager's shared list.
 * All of this runs on the IO dispatcher. SavedMediaManager.ensureLoaded is called before any of
 * this work starts. The list is changed and persisted together under SavedMediaManager.lock. Any
 * exception, such as malformed Base64 or a failed write, is returned as Result.failure rather than
 * thrown.
 */
package com.example.storage

import android.content.Context
import android.util.Base64
import com.example.data.StatusUpdate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves a status photo or video into the saved-media folder and adds it to the saved-media index. */
suspend fun saveStatusToPhoneInternal(context: Context, status: StatusUpdate): Result<SavedMediaEntry> =
    withContext(Dispatchers.IO) {
        SavedMediaManager.ensureLoaded(context)
        try {
            // The match is exact and case-sensitive, so a "VIDEO" status with blank videoData
            // falls through to mediaData and is saved as an image.
            val isVideo = status.mediaType == "VIDEO"
            // Video data wins for video statuses; otherwise fall back to the photo data.
            val (bytes, kind, mime, ext) = if (isVideo && !status.videoData.isNullOrBlank()) {
                StatusMedia(Base64.decode(status.videoData, Base64.NO_WRAP), "VIDEO", "video/mp4", "mp4")
            } else if (!status.mediaData.isNullOrBlank()) {
                StatusMedia(Base64.decode(status.mediaData, Base64.NO_WRAP), "IMAGE", "image/jpeg", "jpg")
            } else {
                return@withContext Result.failure(IllegalStateException("This status has no photo or video to save"))
            }
            // Base64 text that decodes to zero bytes is rejected here, before any file is written.
            if (bytes.isEmpty()) return@withContext Result.failure(IllegalStateException("Status media is empty"))

            // The id depends only on the status id, so saving the same status again replaces its
            // earlier entry below instead of adding a duplicate.
            val id = "status_${status.id}"
            val safeAuthor = SavedMediaManager.sanitizeFileName(status.displayName.ifBlank { status.username }, "Status")
            // At most the first eight characters of the status id are used, so an id "abc" stays
            // "abc". A blank display name falls back to the username.
            val fileName = "OLI_OTYA_${safeAuthor}_${status.id.take(8)}.$ext"
            val albumFolder = if (kind == "VIDEO") "OLI OTYA Video" else "OLI OTYA Images"
            var mirror = File(SavedMediaManager.organizedSavedSubDir(context, albumFolder), fileName)
            // When another status's entry already holds this name, the whole id keeps the two apart.
            if (SavedMediaManager._savedMedia.value.any { it.localPath == mirror.absolutePath && it.id != id }) {
                mirror = File(mirror.parentFile, "OLI_OTYA_${safeAuthor}_${SavedMediaManager.sanitizeFileName(status.id, status.id.take(8))}.$ext")
            }
            mirror.writeBytes(bytes)

            val entry = SavedMediaEntry(
                id,
                "${status.displayName.ifBlank { "Status" }}'s ${if (kind == "VIDEO") "Video" else "Photo"}",
                kind,
                "STATUS",
                mirror.absolutePath,
                null,
                mime,
                bytes.size.toLong(),
                System.currentTimeMillis(),
                status.caption.take(60).ifBlank { "Saved inside OLI OTYA" },
            )
            // The new entry goes first, any entry with the same id is dropped, and the list is
            // sorted newest first. The index is persisted inside the lock so the stored index
            // matches the list.
            synchronized(SavedMediaManager.lock) {
                SavedMediaManager._savedMedia.value =
                    (listOf(entry) + SavedMediaManager._savedMedia.value.filter { it.id != id })
                        .sortedByDescending { it.savedAtMs }
                SavedMediaManager.persistIndexLocked(context)
            }
            Result.success(entry)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

/**
 * Lets the media choice above be destructured into four values in one declaration.
 */
private data class StatusMedia(val bytes: ByteArray, val kind: String, val mime: String, val ext: String)
